package xmkj.ciyuanximusic.ciyuanximeng.mypage

internal class IndexedItemType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; no content type is given.
        items[index]
        // Every index yields null, so no item is told apart by type.
        return null
    }
}
