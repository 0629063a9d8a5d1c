/*
 * Checks the app at launch: the three tabs, share intents arriving at start and while running, and
 * the stored theme.
 */
package talrono.wang.shuncun

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun startsOnTheParseTabOfThree() {
        launch()
        // The manifest's application is App, so the Application context is an App.
        assertTrue(context is App)
        choice("解析").assertIsSelected()
        choice("文件").assertExists()
        choice("设置").assertExists()
        rule.onNodeWithText("最近链接").assertExists()
    }

    @Test
    fun sharedTextLandsInTheInputAtLaunchAndWhileRunning() {
        val controller = launch("没有链接的分享")
        rule.onNode(hasSetTextAction()).assert(hasText("没有链接的分享"))
        button("解析").performClick()
        await("请粘贴包含 http 或 https 链接的分享文案")
        tap("设置")
        // newIntent delivers a share to the running activity, even while another tab is open.
        controller.newIntent(shareIntent(page("note.html")))
        rule.onNode(hasSetTextAction()).assert(hasText(page("note.html")))
        // The new share clears the earlier error.
        assertEquals(0, count("请粘贴包含 http 或 https 链接的分享文案"))
    }

    @Test
    fun themeChoiceIsStoredAndSurvivesARestart() {
        val first = launch()
        tap("设置")
        tap("深色")
        assertEquals("dark", prefs.getString("theme", null))
        rule.waitForIdle()
        val window = first.get().window
        // A dark theme means a dark status bar, so its icons must not be light.
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        // Tearing the first activity down fully makes the second launch read the theme back from
        // preferences.
        first.pause().stop().destroy()
        launch()
        tap("设置")
        choice("深色").assertIsSelected()
    }
}
