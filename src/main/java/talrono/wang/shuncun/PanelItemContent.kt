/*
 * Renders one lazy list row by wrapping MediaItemRow for items[index] in a Panel. It passes along
 * the shared ParsedMedia, the download callback and the preview state that the caller owns.
 */
package talrono.wang.shuncun

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PanelItemContent(
    private val items: List<MediaItem>,
    private val media: ParsedMedia,
    private val download: (ParsedMedia, MediaItem) -> Unit,
    private val preview: MutableState<Pair<ParsedMedia, MediaItem>?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Panel {
            MediaItemRow(
                item,
                media,
                download,
                preview
            )
        }
    }
}
