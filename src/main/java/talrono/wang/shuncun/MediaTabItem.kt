package talrono.wang.shuncun

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun LazyItemScope.MediaTabItem(tab: MutableIntState) {
    Panel {
        // The same tab state is handed on, so TabContent reads and changes the selection.
        TabContent(tab)
    }
}
