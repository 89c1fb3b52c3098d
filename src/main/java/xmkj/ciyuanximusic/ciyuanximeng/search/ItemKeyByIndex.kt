/*
 * Turns an item key function into an index-based one: it reads items[index] and returns key's
 * result for that item.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

class ItemKeyByIndex(
    private val key: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
