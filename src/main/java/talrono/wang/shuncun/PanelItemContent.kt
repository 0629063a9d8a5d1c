package talrono.wang.shuncun

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PanelItemContent(
    private val items: List<MediaItem>,
    private val media: ParsedMedia,
    private val download: (ParsedMedia, MediaItem) -> Unit,
    private val preview: MutableState<Pair<ParsedMedia, MediaItem>?>,
) {

    /**
     * Every panel shares the same parsed media, download callback and preview state. Only the item
     * changes with the index.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Panel {
            PanelContent(
                item,
                media,
                download,
                preview
            )
        }
    }
}

// 一条媒体的行,MediaItemRow 是它完整的写法
@Composable
private fun ColumnScope.PanelContent(
    item: MediaItem,
    media: ParsedMedia,
    download: (ParsedMedia, MediaItem) -> Unit,
    preview: MutableState<Pair<ParsedMedia, MediaItem>?>
) = MediaItemRow(item, media, download, preview)
