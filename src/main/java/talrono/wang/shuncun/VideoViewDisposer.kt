/*
 * Dispose result for a DisposableEffect that stops the given VideoView's playback, discarding any
 * exception from stopPlayback so that disposal completes.
 */
package talrono.wang.shuncun

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class VideoViewDisposer(
    private val scope: DisposableEffectScope,
    private val videoView: VideoView,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            videoView.stopPlayback()
        }
    }
}
