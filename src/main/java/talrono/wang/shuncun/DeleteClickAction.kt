/*
 * Click callback for one record: it only stores that record in the shared MutableState, for
 * whatever code reads that state.
 */
package talrono.wang.shuncun

import androidx.compose.runtime.MutableState

class DeleteClickAction(
    private val record: DownloadRecord,
    private val pendingDelete: MutableState<DownloadRecord?>,
) : () -> Unit {
    /**
     * Marks the record, which opens its details with the delete choice.
     */
    override fun invoke() {
        pendingDelete.value = record
    }
}
