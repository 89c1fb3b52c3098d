/*
 * A key function that ignores its argument and always returns null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

object PlaylistBatchNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
