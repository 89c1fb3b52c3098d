/*
 * Content-type function that returns null for any item it receives.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

private object NoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
