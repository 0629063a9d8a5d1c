/*
 * Renders one entry of a lazy list of download records as a rounded card, looking the record up by
 * index in the list passed at construction. Its invoke operator takes a LazyItemScope and an
 * index, the inputs a lazy list item block receives. Long-press and tap handlers are built from
 * DeleteClickAction and SnackbarClickAction, which get the caller's pendingDelete state, context,
 * coroutine scope and snackbar host. RecordCardContent draws the card body.
 */
package talrono.wang.shuncun

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * items must cover every index the list asks for; pendingDelete is state owned by the caller and
 * handed on to the long-press action.
 */
class DownloadItemContent(
    private val items: List<DownloadRecord>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val pendingDelete: MutableState<DownloadRecord?>,
    private val snack: SnackbarHostState,
) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must come from this same list.
        // The remember calls below are keyed on the record, so the handlers are rebuilt only when
        // the record at this index changes.
        val record = items[index]
        // Long press marks the record for deletion, a tap runs the record action.
        val modifier = Modifier.combinedClickable(
            onLongClick = remember(record) { DeleteClickAction(record, pendingDelete) },
            onClick = remember(context, scope, record) { SnackbarClickAction(record, context, scope, snack) },
        )
        // Replaces the Card's default container colour with the theme's surface colour.
        val container = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )
        Card(
            modifier = modifier,
            shape = RoundedCornerShape(size = 20.dp),
            colors = container,
        ) {
            RecordCardContent(record)
        }
    }
}

// 一张文件卡片:类型图标、文件名、类型、大小和修改时间
@Composable
private fun RecordCardContent(record: DownloadRecord) {
    Row(
        Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon kind comes from the file name alone.
        Surface(Modifier.size(44.dp), RoundedCornerShape(12.dp), MaterialTheme.colorScheme.primaryContainer) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LineIcon(fileIconKind(record.name), MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        // weight(1f) gives the text all the width left beside the tile, so a long name is cut to
        // one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(record.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${fileType(record.name)} · ${formatSize(record.size)} · ${formatTime(record.modified)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}
