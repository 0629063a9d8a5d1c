/*
 * Unit tests for the app's pure helpers: link extraction, media URL resolution, decoding the parse
 * API's JSON, platform referers, and file size, type and MIME formatting. They run under
 * Robolectric, since org.json comes from the Android platform.
 */
package talrono.wang.shuncun

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun extractLinkTrimsTrailingPunctuation() {
        // The closing full-width bracket and exclamation mark are cut off the link.
        assertEquals("https://v.example/a?b=1", extractLink("看看（https://v.example/a?b=1）！"))
        // The first link wins, and the quote after it is dropped.
        assertEquals("http://v.example/x", extractLink("前 http://v.example/x\" 后 https://v.example/y"))
        assertNull(extractLink("没有链接"))
    }

    @Test
    fun mediaUrlResolvesRelativePathsOnly() {
        assertEquals("https://media-host.example/m/a.png", mediaUrl("/m/a.png"))
        assertEquals("http://cdn.example/a.png", mediaUrl("http://cdn.example/a.png"))
        // Only http and https pass; other schemes give an empty string.
        assertEquals("", mediaUrl("ftp://cdn.example/a.png"))
    }

    @Test
    fun decodeMediaDropsDuplicatesAndAddsLivePhotos() {
        val data = JSONObject("""{"video_url": "", "source_video_url": "/v.mp4",
            "video_list": [{"video_url": "/v.mp4"}, 3, {"source_video_url": "/v3.mp4"}],
            "image_list": ["/i1.jpg", {"url": "/i2.jpg", "live_photo_url": "/l2.mp4"}, 7, "/i1.jpg"],
            "audio_url": "data:audio", "author": {"nickname": "阿澄"}}""")
        // Expected: the empty video_url and the data: audio are skipped, and /v.mp4 and /i1.jpg
        // count once. Non-object list entries are skipped but still number the labels, hence 视频 3.
        // A live photo adds a video after its image, and a missing title and platform fall back to
        // defaults.
        val media = decodeMedia(data, "https://s.example")
        assertEquals(listOf("视频", "视频 3", "图片 1", "图片 2", "实况 2"), media.items.map { it.label })
        assertEquals(listOf("video", "video", "image", "image", "video"), media.items.map { it.kind })
        assertEquals(listOf("未命名作品", "分享作品", "阿澄"), listOf(media.title, media.platform, media.author))
    }

    @Test
    fun platformRefererByPlatform() {
        val platforms = listOf("小红书", "Douyin", "快手", "微博", "B站", "bilibili", "其他")
        // Matching ignores case and accepts both names for Bilibili; an unknown platform gets no
        // Referer.
        assertEquals(listOf("https://www.xiaohongshu.com/", "https://www.douyin.com/", "https://www.kuaishou.com/",
            "https://weibo.com/", "https://www.bilibili.com/", "https://www.bilibili.com/", ""), platforms.map(::platformReferer))
    }

    @Test
    fun sizesTypesAndMimeTypes() {
        // Sizes are in binary units: 1536 is 1.5 KB, shown rounded as 2 KB, and 1_572_864 is 1.5 ×
        // 1024 × 1024, shown as 1.5 MB.
        assertEquals(listOf("1000 B", "2 KB", "1.5 MB"), listOf(1000L, 1536L, 1_572_864L).map(::formatSize))
        val names = listOf("a.JPG", "b.mov", "c.flac", "d.txt", "noext")
        assertEquals(listOf("图片", "视频", "音频", "文件", "文件"), names.map(::fileType))
        assertEquals(listOf("image/jpeg", "video/quicktime", "audio/flac", "*/*", "*/*"), names.map(::mimeFor))
        assertEquals(listOf(6, 5, 4, 3, 3), names.map(::fileIconKind))
    }
}
