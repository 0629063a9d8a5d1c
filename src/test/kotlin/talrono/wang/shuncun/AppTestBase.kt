package talrono.wang.shuncun

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import stubs.StandIn

/** Runs the real MainActivity in Robolectric against the stand-in of the outside hosts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val rule = createEmptyComposeRule()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("shuncun", Context.MODE_PRIVATE)

    @Before
    fun startStandIn() {
        // Reset each time, since config() may have pointed it at a temp file in an earlier test;
        // StandIn.start returns at once when already running, so one server serves every test in
        // the JVM.
        StandIn.config = File("stubs/server/shuncun.json")
        StandIn.start()
        // ConfigStore is read statically, so a key or update fetched in one test would otherwise
        // carry into the next.
        ConfigStore.apiKey = null
        ConfigStore.update = null
    }

    /**
     * setup() drives the activity through create, start and resume; with no share the intent is
     * null and Robolectric builds its default launch intent.
     */
    fun launch(share: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, share?.let(::shareIntent)).setup()

    fun shareIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    fun page(name: String) = "分享一下 https://media-host.example/pages/$name 复制打开"

    fun config(text: String) {
        // Each call writes a fresh temp file, removed when the JVM exits, and serves it from then
        // on.
        StandIn.config = File.createTempFile("shuncun", ".json").apply { deleteOnExit(); writeText(text) }
    }

    fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Waits up to 15 seconds for the text to appear anywhere; it counts nodes, so several matches
     * don't fail it.
     */
    fun await(text: String) = rule.waitUntil(15_000) { count(text) > 0 }

    fun tap(text: String) = rule.onNodeWithText(text).performClick()

    // The 解析 button and the kind chips share their words with the bottom bar and the rows.
    fun button(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and !isSelectable())

    /**
     * The kind chips and tabs are selectable, so this picks them over a button or row with the
     * same words.
     */
    fun choice(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and isSelectable())

    fun parse(share: String) {
        launch(share)
        button("解析").performClick()
        // Waits up to 15 seconds until no 解析中… node is left, so the assertions that follow see the
        // finished parse.
        rule.waitUntil(15_000) { count("解析中…") == 0 }
    }
}
