/*
 * Turns a key function that takes an index and an item into one that takes only an index, by
 * looking up the item in the list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

internal class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
