/*
 * Shows one filter chip per MEDIA_TABS entry inside a panel item of a lazy list. The selected chip
 * is whichever index the caller's MutableIntState holds. A click writes that chip's index, so the
 * selection follows list order.
 */
package talrono.wang.shuncun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

// 结果的类型选项:0 是全部,其余只列出那一种 kind 的条目
val MEDIA_TABS = listOf("全部" to "", "视频" to "video", "图片" to "image", "音频" to "audio")

@Composable
fun LazyItemScope.MediaTabItem(tab: MutableIntState) {
    Panel {
        TabContent(tab)
    }
}

@Composable
private fun TabContent(tab: MutableIntState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the label is used here; the kind string is ignored.
        MEDIA_TABS.forEachIndexed { index, (label, _) ->
            FilterChip(tab.intValue == index, { tab.intValue = index }, { Text(label) })
        }
    }
}
