package xmkj.ciyuanximusic.ciyuanximeng.together

/** LazyColumn.items 的 key 适配器：按下标取元素后求 key，把 (Any?) -> Any? 转为 (Int) -> Any? */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
