/*
 * Turns an (index, item) key function into an index-only key lookup over a fixed list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

/**
 * LazyList 按索引生成 key
 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
