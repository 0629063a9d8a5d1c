/*
 * Holds one parse result: metadata, its media items, source and raw text.
 */
package talrono.wang.shuncun

data class ParsedMedia(
    val title: String,
    val platform: String,
    val author: String,
    val cover: String,
    val items: List<MediaItem>,
    val source: String,
    val raw: String
)
