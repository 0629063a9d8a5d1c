/*
 * Drives the app's media paths end to end under Robolectric: preview dialogs for image, audio and
 * video, queuing downloads, and the Files tab. Instead of real transfers it reads back what the
 * app handed to the system: requests recorded by Robolectric's DownloadManager shadow, activities
 * started on the context, and fields of the VideoView. The last test calls MediaRepository
 * directly to pin down file names and which URLs get the API key.
 */
package talrono.wang.shuncun

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.VideoView
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField

class MediaJobsTest : AppTestBase() {
    private val downloads get() = context.getSystemService(DownloadManager::class.java)

    /**
     * Headers the app set on the queued request with this id, as a map; ids count from 0 in the
     * order requests are enqueued within a test, which the assertions below rely on.
     */
    private fun headers(id: Long) = shadowOf(shadowOf(downloads).getRequest(id)).requestHeaders.associate { it.first to it.second }

    @Test
    fun previewShowsImageAndPlaysAudio() {
        parse(page("note.html"))
        // The note page's result shows three nodes described as 媒体封面, and the preview dialog adds
        // one more, so a count of 4 and then 3 shows it opened and closed.
        val images = { rule.onAllNodesWithContentDescription("媒体封面").fetchSemanticsNodes().size }
        rule.waitUntil(15_000) { images() == 3 }
        rule.onAllNodesWithText("预览")[0].performClick()
        rule.waitUntil(15_000) { images() == 4 }
        tap("关闭")
        rule.waitUntil { images() == 3 }

        val audio = Uri.parse("https://media-host.example/media/sound.mp3")
        val referer = mapOf("Referer" to "https://media-host.example/pages/note.html")
        // The shadow player only knows sources registered here, matched on the URL and the Referer
        // the app passes; the audio lasts 600_000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, audio, referer), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // The third 预览 belongs to the audio row, after the two image rows of note.html.
        rule.onAllNodesWithText("预览")[2].performClick()
        tap("播放")
        // Pausing must turn the button back into 播放.
        tap("暂停")
        rule.onNodeWithText("播放").assertExists()
        tap("关闭")
        assertEquals(0, count("播放"))
    }

    @Test
    fun previewPlaysVideo() {
        val clip = Uri.parse("https://media-host.example/media/clip.mp4")
        val referer = mapOf("Referer" to "https://media-host.example/pages/clip.html")
        parse(page("clip.html"))
        tap("预览")
        await("关闭")
        onView(isAssignableFrom(VideoView::class.java)).inRoot(isDialog()).check { view, _ ->
            // setVideoURI with headers is VideoView's own code, not Robolectric's, so its fields tell; the
            // clip is left unplayable, as a playing VideoView keeps Robolectric's Compose from idling.
            assertEquals(clip, getField<Uri>(view, "mUri"))
            assertEquals(referer, getField<Map<String, String>>(view, "mHeaders"))
        }
    }

    @Test
    fun downloadQueuesTheFileWithItsHeaders() {
        parse(page("note.html"))
        // The first 下载 is the first image row, whose file is sunset.png.
        rule.onAllNodesWithText("下载")[0].performClick()
        await("已加入系统下载队列，可在通知栏查看进度")
        val request = shadowOf(shadowOf(downloads).getRequest(0))
        assertEquals("https://media-host.example/media/sunset.png", request.uri.toString())
        // Expected path: Download/瞬存, then the title, the row's label and a number.
        assertTrue(request.destination.path!!.matches(Regex(".*/Download/瞬存/海边日落_图片 1_\\d+\\.png")))
        // No X-API-Key, as the file is on media-host.example; the Referer follows the page's
        // platform, 小红书.
        assertEquals(mapOf("User-Agent" to DOWNLOAD_UA, "Referer" to "https://www.xiaohongshu.com/"), headers(0))
    }

    @Test
    fun filesTabListsOpensAndDeletes() {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // One storage root, as on a device: Robolectric keeps the public folders apart from it.
        ShadowEnvironment.setExternalStorageDirectory(downloadDir.parentFile!!.toPath())
        val folder = File(downloadDir, "瞬存").apply { mkdirs() }
        // 1536 bytes should show as 2 KB, and the old modification time puts this file below the
        // newer one.
        val old = File(folder, "旧图.png").apply { writeBytes(ByteArray(1536)); setLastModified(1_000_000_000_000) }
        launch()
        tap("文件")
        // Written after the tab opened, so only the 刷新 tap can bring it in.
        File(folder, "新视频.mp4").writeBytes(ByteArray(10))
        tap("刷新")
        await("新视频.mp4")
        val tops = listOf("新视频.mp4", "旧图.png").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top means higher on screen, so the newest file comes first.
        assertTrue(tops[0] < tops[1])
        rule.onNodeWithText("图片 · 2 KB · ${formatTime(old.lastModified())}").assertExists()

        tap("旧图.png")
        val opened = shadowOf(context).nextStartedActivity
        // The file is shared through the app's FileProvider under its downloads path; the URI is
        // decoded because it escapes the Chinese characters.
        assertEquals(listOf(Intent.ACTION_VIEW, "image/png", "content://talrono.wang.shuncun.fileprovider/downloads/旧图.png"),
            listOf(opened.action, opened.type, Uri.decode(opened.dataString)))
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        rule.onNodeWithText("旧图.png").performTouchInput { longClick() }
        await("任务详情")
        tap("关闭")
        // Opening the details and closing them must not delete anything.
        assertTrue(old.exists())
        rule.onNodeWithText("旧图.png").performTouchInput { longClick() }
        tap("删除")
        await("已删除")
        assertFalse(old.exists())
        assertEquals(0, count("旧图.png"))
    }

    @Test
    fun downloadNamesAndTheKeyRule() {
        ConfigStore.apiKey = "stand-in-key"
        val repository = MediaRepository(context)
        val media = ParsedMedia("a/b:c", "抖音", "", "", emptyList(), "", "{}")
        fun name(id: Long) = shadowOf(shadowOf(downloads).getRequest(id)).destination.lastPathSegment!!
        fun download(url: String, kind: String) = repository.download(media, MediaItem(url, kind, "第1"))
        // Expected names: the title with / and : turned into _, then the label and a number. The
        // extension comes from the kind (mp4 for video, mp3 for audio), except that an image keeps
        // a known extension in lower case and otherwise gets jpg.
        assertTrue(name(download("https://media-api.example/v", "video")).matches(Regex("a_b_c_第1_\\d+\\.mp4")))
        assertTrue(name(download("http://media-api.example/a.m4a", "audio")).endsWith(".mp3"))
        assertTrue(name(download("https://media-api.example:8443/i.WEBP", "image")).endsWith(".webp"))
        assertTrue(name(download("https://media-host.example/i.bin", "image")).endsWith(".jpg"))
        // Only the first request, https on media-api.example's default port, may carry the key;
        // plain http, another port or another host must not.
        assertEquals(listOf("stand-in-key", null, null, null), (0L..3L).map { headers(it)["X-API-Key"] })
        // The Referer follows the platform 抖音, whatever the host.
        assertEquals("https://www.douyin.com/", headers(0)["Referer"])
    }
}
