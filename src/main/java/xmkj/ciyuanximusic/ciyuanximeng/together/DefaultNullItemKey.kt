/*
 * Key selector that ignores its argument and always returns null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

object DefaultNullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
