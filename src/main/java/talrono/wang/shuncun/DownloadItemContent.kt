package talrono.wang.shuncun

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class DownloadItemContent(
    private val items: List<DownloadRecord>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val pendingDelete: MutableState<DownloadRecord?>,
    private val snack: SnackbarHostState,
) {

    /**
     * Click actions are remembered per record, so recomposing the same record reuses them. The tap
     * action is also rebuilt when context or scope change.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val record = items[index]
        // Long press marks the record for deletion, a tap runs the record action.
        val modifier = Modifier.combinedClickable(
            onLongClick = remember(record) { DeleteClickAction(record, pendingDelete) },
            onClick = remember(context, scope, record) { SnackbarClickAction(record, context, scope, snack) },
        )
        // The card background follows the theme's surface colour, so it tracks the current scheme.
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
