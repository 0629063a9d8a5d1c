package talrono.wang.shuncun

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val BASE = "https://media-host.example"
const val DOWNLOAD_UA = "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

/**
 * Uses binary units, so 1_048_576 is 1024 × 1024; 1_572_864 bytes gives "1.5 MB", 1536 gives "2
 * KB", 1000 gives "1000 B".
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_048_576L -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576f)
    bytes >= 1024L -> "%.0f KB".format(Locale.getDefault(), bytes / 1024f)
    else -> "$bytes B"
}

fun formatTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * The extension is the text after the last dot, compared case-insensitively. A name with no dot
 * gets the fallback branch.
 */
fun fileType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg", "png", "webp", "gif", "heic", "bmp" -> "图片"
    "mp4", "m4v", "3gp", "mov", "mkv", "webm" -> "视频"
    "mp3", "aac", "m4a", "wav", "ogg", "flac" -> "音频"
    else -> "文件"
}

fun mimeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    "heic" -> "image/heic"
    "gif" -> "image/gif"
    "bmp" -> "image/bmp"
    "mp4" -> "video/mp4"
    "3gp" -> "video/3gpp"
    "mov" -> "video/quicktime"
    "mkv" -> "video/x-matroska"
    "webm" -> "video/webm"
    "mp3" -> "audio/mpeg"
    "aac" -> "audio/aac"
    "m4a" -> "audio/mp4"
    "wav" -> "audio/x-wav"
    "ogg" -> "audio/ogg"
    "flac" -> "audio/flac"
    else -> "*/*"
}

fun fileIconKind(name: String): Int = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg", "png", "webp", "gif", "heic", "bmp" -> 6
    "mp4", "m4v", "3gp", "mov", "mkv", "webm" -> 5
    "mp3", "aac", "m4a", "wav", "ogg", "flac" -> 4
    else -> 3
}

fun extractLink(text: String): String? {
    // The match stops only at whitespace or angle brackets, so trailing punctuation from the
    // surrounding text is stripped after matching.
    val match = Regex("""https?://[^\s<>]+""", RegexOption.IGNORE_CASE).find(text)?.value ?: return null
    return match.trimEnd('。', '，', '！', '）', ')', '】', '"')
}

// Relative paths are resolved against the backend host; anything not http(s) becomes empty.
fun mediaUrl(value: String): String {
    val raw = when {
        value.startsWith("/") -> "$BASE$value"
        else -> value
    }
    return if (raw.startsWith("https://") || raw.startsWith("http://")) raw else ""
}

/**
 * The first matching branch wins. Unknown platforms get an empty referer.
 */
fun platformReferer(platform: String): String = when {
    platform.contains("小红书", ignoreCase = true) || platform.contains("xiaohongshu", ignoreCase = true) -> "https://www.xiaohongshu.com/"
    platform.contains("抖音", ignoreCase = true) || platform.contains("douyin", ignoreCase = true) -> "https://www.douyin.com/"
    platform.contains("快手", ignoreCase = true) || platform.contains("kuaishou", ignoreCase = true) -> "https://www.kuaishou.com/"
    platform.contains("微博", ignoreCase = true) || platform.contains("weibo", ignoreCase = true) -> "https://weibo.com/"
    platform.contains("b站", ignoreCase = true) || platform.contains("哔哩哔哩", ignoreCase = true) || platform.contains("bilibili", ignoreCase = true) -> "https://www.bilibili.com/"
    else -> ""
}

fun decodeMedia(data: JSONObject, source: String): ParsedMedia {
    val items = mutableListOf<MediaItem>()
    // Adds the item unless its URL is empty or already present.
    fun addItem(url: String, kind: String, label: String) {
        val media = mediaUrl(url)
        if (media.isNotEmpty() && items.none { it.url == media }) {
            items.add(MediaItem(media, kind, label))
        }
    }
    // The top-level video is added before the lists, so if a list repeats its URL, the entry keeps
    // the label "视频".
    addItem(data.optString("video_url").ifBlank { data.optString("source_video_url") }, "video", "视频")
    val videoList = data.optJSONArray("video_list") ?: JSONArray()
    for (i in 0 until videoList.length()) {
        val item = videoList.optJSONObject(i) ?: continue
        // Labels use the array index plus one, so skipped entries leave gaps in the numbering.
        addItem(item.optString("video_url").ifBlank { item.optString("source_video_url") }, "video", "视频 ${i + 1}")
    }
    val imageList = data.optJSONArray("image_list") ?: JSONArray()
    for (i in 0 until imageList.length()) {
        // Entries that are neither strings nor objects are ignored.
        val item = imageList.opt(i)
        when (item) {
            is String -> addItem(item, "image", "图片 ${i + 1}")
            is JSONObject -> {
                addItem(item.optString("url"), "image", "图片 ${i + 1}")
                // A live photo adds a second, video item next to its still image.
                addItem(item.optString("live_photo_url"), "video", "实况 ${i + 1}")
            }
        }
    }
    addItem(data.optString("audio_url"), "audio", "音频")
    return ParsedMedia(
        title = data.optString("title").ifBlank { "未命名作品" },
        platform = data.optString("platform").ifBlank { "分享作品" },
        author = data.optJSONObject("author")?.optString("nickname").orEmpty(),
        cover = mediaUrl(data.optString("cover_url")),
        items = items,
        source = source,
        raw = data.toString()
    )
}
