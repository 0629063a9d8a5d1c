/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package talrono.wang.shuncun

class LazyItemKey(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
