/*
 * Click callback for one record. It bundles the context, coroutine scope and snackbar host that
 * openFile takes, so a caller hands over one parameterless function per record.
 */
package talrono.wang.shuncun

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

class SnackbarClickAction(
    private val record: DownloadRecord,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : () -> Unit {
    /**
     * Opens the record's file in another app; when none takes it, the snackbar says so.
     */
    override fun invoke() {
        openFile(context, scope, snack, record.path)
    }
}
