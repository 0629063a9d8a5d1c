package talrono.wang.shuncun

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParseTest : AppTestBase() {
    /**
     * Replacing true with false gives the unforced case, so this JSON must contain no other true.
     */
    private val update = """{"versionCode": 9, "versionName": "2.0", "forceUpdate": true,
        "downloadUrl": "https://app-config.example/shuncun-2.0.apk", "updateMessage": "修复了下载"}"""

    @Test
    fun parseShowsTheResultPanel() {
        parse(page("note.html"))
        assertEquals(2, count("海边日落")) // the title, and the newest recent link
        listOf("小红书", "阿澄", "图片 1", "图片 2", "独立音频").forEach { rule.onNodeWithText(it).assertExists() }
        tap("复制链接")
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("https://media-host.example/pages/note.html", clip)
    }

    @Test
    fun kindChoicesFilterTheRows() {
        parse(page("note.html"))
        choice("音频").performClick()
        // 原始图片 appears once per image row, so note.html's two images count 2 and its single audio
        // row counts 1.
        assertEquals(listOf(1, 0), listOf(count("独立音频"), count("原始图片")))
        choice("图片").performClick()
        assertEquals(listOf(0, 2), listOf(count("独立音频"), count("原始图片")))
        choice("全部").performClick()
        assertEquals(listOf(1, 2), listOf(count("独立音频"), count("原始图片")))
    }

    @Test
    fun recentLinksShowNewestFirstAgainAndClear() {
        // Parsed straight through the repository, so it enters the history before the note page,
        // which is then the newest.
        runBlocking { MediaRepository(context).parse(page("clip.html")) }
        parse(page("note.html"))
        // Of the two 海边日落 nodes, the lower one is the recent link; it must sit above the older
        // 猫咪跳舞.
        val newest = rule.onAllNodesWithText("海边日落").fetchSemanticsNodes().maxOf { it.boundsInRoot.top }
        assertTrue(newest < rule.onNodeWithText("猫咪跳舞").fetchSemanticsNode().boundsInRoot.top)
        tap("猫咪跳舞")
        // Tapping a recent link puts its source back in the input and shows its stored result.
        rule.onNode(hasSetTextAction()).assert(hasText("https://media-host.example/pages/clip.html"))
        rule.onNodeWithText("抖音").assertExists()
        tap("清空")
        tap("取消")
        // Cancelling the clear keeps both links.
        rule.onNodeWithText("2 条").assertExists()
        tap("清空")
        tap("全部清空")
        rule.onNodeWithText("0 条").assertExists()
        // The clear reaches the stored history, not just the screen.
        assertEquals(0, MediaRepository(context).history().size)
    }

    @Test
    fun forcedUpdateOpensDownloadAndBlocksParse() {
        config(update)
        launch(page("note.html"))
        await("发现新版本 2.0")
        rule.onNodeWithText("修复了下载").assertExists()
        // A forced update offers no 稍后.
        assertEquals(0, count("稍后"))
        tap("立即更新")
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app-config.example/shuncun-2.0.apk", opened.action to opened.dataString)
        // Parsing stays blocked after the update was opened.
        button("解析").performClick()
        await("发现新版本，请更新后使用")
    }

    @Test
    fun anUpdateThatIsNotForcedCanWait() {
        config(update.replace("true", "false"))
        launch()
        await("稍后")
        tap("稍后")
        assertEquals(0, count("发现新版本 2.0"))
    }

    @Test
    fun parseErrorsSayWhatWentWrong() {
        val repository = MediaRepository(context)
        // The message of whatever parse throws, or null when it succeeds.
        fun error(text: String) = runBlocking { runCatching { repository.parse(text) }.exceptionOrNull()?.message }
        assertEquals("请粘贴包含 http 或 https 链接的分享文案", error("没有链接"))
        assertEquals("内容不存在或已删除", error(page("missing.html")))
        assertEquals("没有找到可下载的媒体，请尝试其他分享链接", error(page("empty.html")))
        ConfigStore.apiKey = "wrong-key"
        assertEquals("接口鉴权失败，请检查 Key 或内容访问权限", error(page("note.html")))
    }

    @Test
    fun remoteConfigIsABareKeyOrJson() = runBlocking {
        config("  bare-key\n")
        // A bare key is trimmed of its spaces and newline.
        assertEquals(RemoteConfig("bare-key", null), fetchRemoteConfig())
        config("""{"video_api_key": "json-key"}""")
        assertEquals(RemoteConfig("json-key", null), fetchRemoteConfig())
        config(update)
        // The update JSON carries no key, so the key is null.
        assertEquals(RemoteConfig(null, UpdateInfo(9, "2.0", true, "https://app-config.example/shuncun-2.0.apk", "修复了下载")),
            fetchRemoteConfig())
    }

    @Test
    fun historyKeepsTheNewestFiftyOncePerLink() {
        // Fifty stored entries, newest first, so 旧 50 is the oldest.
        val old = (1..50).map { JSONObject().put("source", "https://old.example/$it").put("data", JSONObject().put("title", "旧 $it")) }
        prefs.edit().putString("history", JSONArray(old).toString()).commit()
        val repository = MediaRepository(context)
        repeat(2) { runBlocking { repository.parse(page("note.html")) } }
        val history = repository.history().map { it.title }
        // With the note page on top, 51 entries are trimmed to 50, dropping 旧 50; the second parse
        // of the same link adds nothing.
        assertEquals(listOf(50, "海边日落", "旧 1", "旧 49"), listOf(history.size, history[0], history[1], history[49]))
    }
}
