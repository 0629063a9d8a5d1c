/*
 * A way to run the app by hand rather than a check: a test method that launches MainActivity,
 * waits for the remote config and prints every text on screen.
 */
package talrono.wang.shuncun

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import stubs.StandIn

/**
 * The start command of the README: MainActivity in Robolectric with the stand-in of the outside
 * hosts running. -Dshare="…" hands it a share text (ACTION_SEND) and taps 解析; -Dconfig=FILE serves
 * another remote config. It prints the texts that the screen shows, dialogs included.
 */
class StartApp : AppTestBase() {
    @Test
    fun start() {
        // Defaults come from AppTestBase; only a given file replaces the served config.
        System.getProperty("config")?.let { StandIn.config = File(it) }
        val share = System.getProperty("share").orEmpty()
        if (share.isBlank()) launch() else parse(share)
        // The update check reads the remote config at start; its dialog shows once that is in.
        rule.waitUntil(15_000) { ConfigStore.apiKey != null || ConfigStore.update != null }
        rule.waitForIdle()
        // Every root, dialogs included, is walked with the unmerged tree, so each text prints on
        // its own line.
        rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { root -> texts(root).forEach(::println) }
    }

    /**
     * Depth-first: a node's own texts, then its editable text such as the input's contents, then
     * its children's texts.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
