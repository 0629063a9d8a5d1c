/*
 * Adapts a per-item content type function into an index-based lookup over items.
 */
package talrono.wang.shuncun

class LazyItemContentType(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
