/*
 * Key function that returns null for every item, whatever it is given.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

object DefaultItemKey : Function1<Any, Nothing?> {
    override operator fun invoke(it: Any): Nothing? {
        return null
    }
}
