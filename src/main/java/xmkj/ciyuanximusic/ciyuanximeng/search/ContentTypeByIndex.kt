package xmkj.ciyuanximusic.ciyuanximeng.search

/** Maps a list index to the content type of the item at that index. */
internal class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException; nothing clamps it here.
        return contentType(items[index])
    }
}
