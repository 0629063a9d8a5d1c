/*
 * Draws one result row for a media item: a preview thumbnail or kind icon, the item's label with a
 * kind caption, then a preview button and a download button. Neither button acts on its own.
 * Preview writes the media and item pair into the caller's shared preview state, and download
 * hands the same pair to the caller's download callback. The ColumnScope receiver means the row
 * can only be placed inside a Column.
 */
package talrono.wang.shuncun

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.MediaItemRow(
    item: MediaItem,
    media: ParsedMedia,
    download: (ParsedMedia, MediaItem) -> Unit,
    preview: MutableState<Pair<ParsedMedia, MediaItem>?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the "image" kind loads a remote thumbnail from the item's url. Every other kind,
        // including unknown ones, gets a smaller tinted tile with an icon instead.
        if (item.kind == "image") {
            RemoteImage(item.url, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
        } else {
            Surface(
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                KindIcon(item)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all width left over after the thumbnail, spacer and
        // buttons, so long labels shrink this column rather than the buttons.
        Column(Modifier.weight(1f)) {
            Text(item.label, fontWeight = FontWeight.Medium)
            // Any kind that is neither "image" nor "audio" gets the video caption.
            Text(
                when (item.kind) {
                    "image" -> "原始图片"
                    "audio" -> "独立音频"
                    else -> "视频文件"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        // Remembering the lambda keyed on media and item keeps the same callback across
        // recompositions until either changes.
        TextButton(onClick = remember(media, item) { { preview.value = media to item } }) {
            Text("预览")
        }
        FilledTonalButton(
            onClick = remember(download, media, item) { { download(media, item) } },
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 14.dp)
        ) {
            // One line with no soft wrap keeps the label from breaking when the row is narrow.
            Text("下载", maxLines = 1, softWrap = false)
        }
    }
}

// 非图片条目的图标:音频是音符,其余按视频画
@Composable
private fun KindIcon(item: MediaItem) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    LineIcon(if (item.kind == "audio") 4 else 5, MaterialTheme.colorScheme.onPrimaryContainer)
}
