/*
 * Adapts a per-element content-type function to take an index, applying it to items[index].
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
