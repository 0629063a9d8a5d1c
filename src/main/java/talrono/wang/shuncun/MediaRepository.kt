/*
 * Turns pasted share text into a list of downloadable media and saves those files to the device.
 * parse pulls the first link from the text, gets an API key from ConfigStore or from a remote
 * config, posts the text to the parse service, builds a ParsedMedia with decodeMedia and puts it
 * at the front of a history list. history() reads that list back by running decodeMedia again on
 * each stored raw JSON. download and downloads use the public Downloads/瞬存 folder, and the
 * top-level helpers format sizes, times and types for saved files.
 */
package talrono.wang.shuncun

import android.app.DownloadManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MediaRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("shuncun", Context.MODE_PRIVATE)

    /**
     * Each stored entry goes through decodeMedia again, so old entries get the current URL rules.
     * If any one entry is malformed, the whole result is an empty list, not a partial one.
     */
    fun history(): List<ParsedMedia> = runCatching {
        val array = JSONArray(prefs.getString("history", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            decodeMedia(item.getJSONObject("data"), item.getString("source"))
        }
    }.getOrDefault(emptyList())

    fun clearHistory() = prefs.edit().remove("history").apply()

    /**
     * Runs on the IO dispatcher. Text without a link throws IllegalArgumentException. Key, network
     * and API failures throw IllegalStateException with a message the user can read.
     */
    suspend fun parse(text: String): ParsedMedia = withContext(Dispatchers.IO) {
        val source = extractLink(text) ?: throw IllegalArgumentException("请粘贴包含 http 或 https 链接的分享文案")
        // A non-blank cached key is used first. Otherwise the remote config is fetched and both
        // its fields are stored, even when its key is blank, so the error can choose the update
        // message whenever ConfigStore.update is non-null.
        val apiKey = ConfigStore.apiKey?.takeIf { it.isNotBlank() } ?: fetchRemoteConfig().also {
            ConfigStore.apiKey = it.apiKey
            ConfigStore.update = it.update
        }.apiKey?.takeIf { it.isNotBlank() } ?: throw IllegalStateException(
            if (ConfigStore.update != null) "发现新版本，请更新后使用" else "网络错误，请检查网络后重试"
        )
        val connection = URL("https://media-api.example/api/parse").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                // A 3xx reply is not followed. Its status falls outside 200..299, so it ends up as
                // a failure message.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-API-Key", apiKey)
            }
            connection.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream can be null. The body is then null, orEmpty gives a string that fails to
            // parse, and json becomes null.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
            // Success needs all four: HTTP 2xx, a parsed body, a JSON code of 200, and succ either
            // true or missing. For example, HTTP 200 with {"code":200,"succ":false,"message":"x"}
            // throws "x".
            if (code !in 200..299 || json == null || json.optInt("code") != 200 || !json.optBoolean("succ", true)) {
                throw IllegalStateException(
                    json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: when (code) {
                            401, 403 -> "接口鉴权失败，请检查 Key 或内容访问权限"
                            429 -> "请求过于频繁，请稍后再试"
                            404 -> "内容不存在或已删除"
                            else -> "解析失败，请稍后重试（$code）"
                        }
                )
            }
            // A reply with no "data" object throws a JSONException here, and it is not caught in
            // this method.
            val media = decodeMedia(json.getJSONObject("data"), source)
            if (media.items.isEmpty()) throw IllegalStateException("没有找到可下载的媒体，请尝试其他分享链接")
            // The new result goes first, older entries with the same source link are dropped, and
            // the list is cut to 50. With 50 stored entries, one of which shares the source, the
            // result is the new entry plus the 49 others.
            val history = (listOf(media) + history().filterNot { it.source == media.source }).take(50)
            prefs.edit().putString(
                "history",
                JSONArray().apply {
                    // The raw data string is stored as JSON so that history() can decode it again
                    // later.
                    history.forEach { put(JSONObject().put("source", it.source).put("data", JSONObject(it.raw))) }
                }.toString()
            ).apply()
            media
        } finally {
            // Runs after success and after every throw, including the validation errors above.
            connection.disconnect()
        }
    }

    /**
     * Returns the DownloadManager id. Any kind other than video or audio takes its extension from
     * the URL's last path segment. ".../a.PNG" gives "png", while a segment with no dot or with
     * ".php" falls back to "jpg".
     */
    fun download(media: ParsedMedia, item: MediaItem): Long {
        val extension = when (item.kind) {
            "video" -> "mp4"
            "audio" -> "mp3"
            else -> Uri.parse(item.url).lastPathSegment?.substringAfterLast('.', "jpg")?.lowercase()
                ?.takeIf { it in listOf("jpg", "jpeg", "png", "webp", "gif", "heic") } ?: "jpg"
        }
        // Characters not allowed in file names, and control characters, become underscores, and
        // the title is cut to 45 characters. The millisecond timestamp keeps repeated downloads of
        // the same item from sharing a name.
        val base = media.title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(45)
        val fileName = "${base}_${item.label}_${System.currentTimeMillis()}.$extension"
        val request = DownloadManager.Request(Uri.parse(item.url))
            .setTitle("瞬存 · ${item.label}")
            .setDescription(media.title)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "瞬存/$fileName")
            .addRequestHeader("User-Agent", DOWNLOAD_UA)
        // A Referer is added only when platformReferer recognises the platform.
        platformReferer(media.platform).takeIf(String::isNotBlank)?.let { request.addRequestHeader("Referer", it) }
        // The API key is only sent along when the file is served by the parse service itself
        Uri.parse(item.url).takeIf {
            // A port of -1 means the URL named no port. The key is read from ConfigStore at call
            // time, so no header is added if it was never set.
            it.scheme == "https" && it.host == "media-api.example" && (it.port == -1 || it.port == 443)
        }?.let { ConfigStore.apiKey?.let { key -> request.addRequestHeader("X-API-Key", key) } }
        return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    /**
     * A missing folder makes listFiles return null, and that null becomes an empty list. Files are
     * sorted newest first.
     */
    suspend fun downloads(): List<DownloadRecord> = withContext(Dispatchers.IO) {
        runCatching {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "瞬存")
                .listFiles()
                ?.filter { it.isFile }
                ?.map { DownloadRecord(it.name, it.absolutePath, it.length(), it.lastModified()) }
                ?.sortedByDescending { it.modified }
        }.getOrDefault(emptyList()) ?: emptyList()
    }
}

private const val BASE = "https://media-host.example"
const val DOWNLOAD_UA = "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

/**
 * Uses 1024-based units. 1_572_864 becomes "1.5 MB", 1536 rounds to "2 KB", and 1023 stays "1023
 * B".
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_048_576L -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576f)
    bytes >= 1024L -> "%.0f KB".format(Locale.getDefault(), bytes / 1024f)
    else -> "$bytes B"
}

// 下载一张图给 RemoteImage 显示;任何失败都返回 null
fun fetchBitmap(url: String): ImageBitmap? = runCatching {
    // Network I/O happens on the calling thread, so callers need a background dispatcher.
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.setRequestProperty("User-Agent", DOWNLOAD_UA)
        connection.inputStream.use { BitmapFactory.decodeStream(it) }.asImageBitmap()
    } finally {
        connection.disconnect()
    }
}.getOrNull()

/**
 * A new formatter is made on each call because SimpleDateFormat instances are not thread-safe to
 * share.
 */
fun formatTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * Uses the text after the last dot, lowercased. A name with no dot matches nothing and becomes
 * "文件".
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

/**
 * Uses the same extension groups as fileType and returns 6, 5, 4 or 3 for them.
 */
fun fileIconKind(name: String): Int = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg", "png", "webp", "gif", "heic", "bmp" -> 6
    "mp4", "m4v", "3gp", "mov", "mkv", "webm" -> 5
    "mp3", "aac", "m4a", "wav", "ogg", "flac" -> 4
    else -> 3
}

fun extractLink(text: String): String? {
    val match = Regex("""https?://[^\s<>]+""", RegexOption.IGNORE_CASE).find(text)?.value ?: return null
    return match.trimEnd('。', '，', '！', '）', ')', '】', '"')
}

// Relative paths are resolved against the backend host; anything not http(s) becomes empty.
fun mediaUrl(value: String): String {
    // A leading slash marks a path on BASE, so "/v.mp4" becomes BASE + "/v.mp4".
    val raw = when {
        value.startsWith("/") -> "$BASE$value"
        else -> value
    }
    // Returns an empty string for anything else, which addItem treats as "skip".
    return if (raw.startsWith("https://") || raw.startsWith("http://")) raw else ""
}

/**
 * The first matching branch wins, comparing Chinese and Latin names without regard to case. An
 * unknown platform returns an empty string.
 */
fun platformReferer(platform: String): String = when {
    platform.contains("小红书", ignoreCase = true) || platform.contains("xiaohongshu", ignoreCase = true) -> "https://www.xiaohongshu.com/"
    platform.contains("抖音", ignoreCase = true) || platform.contains("douyin", ignoreCase = true) -> "https://www.douyin.com/"
    platform.contains("快手", ignoreCase = true) || platform.contains("kuaishou", ignoreCase = true) -> "https://www.kuaishou.com/"
    platform.contains("微博", ignoreCase = true) || platform.contains("weibo", ignoreCase = true) -> "https://weibo.com/"
    platform.contains("b站", ignoreCase = true) || platform.contains("哔哩哔哩", ignoreCase = true) || platform.contains("bilibili", ignoreCase = true) -> "https://www.bilibili.com/"
    else -> ""
}

/**
 * Items are added in this order: the main video, video_list, images each followed by their
 * live-photo video, then audio. If video_url is blank and source_video_url is "/v.mp4", the item
 * points at BASE/v.mp4, and a video_list entry with that same URL is skipped.
 */
fun decodeMedia(data: JSONObject, source: String): ParsedMedia {
    val items = mutableListOf<MediaItem>()
    // Adds the item unless its URL is empty or already present.
    fun addItem(url: String, kind: String, label: String) {
        val media = mediaUrl(url)
        if (media.isNotEmpty() && items.none { it.url == media }) {
            items.add(MediaItem(media, kind, label))
        }
    }
    addItem(data.optString("video_url").ifBlank { data.optString("source_video_url") }, "video", "视频")
    val videoList = data.optJSONArray("video_list") ?: JSONArray()
    for (i in 0 until videoList.length()) {
        // Non-object entries are skipped, but labels still follow the array position, so skipped
        // entries leave gaps in the numbering.
        val item = videoList.optJSONObject(i) ?: continue
        addItem(item.optString("video_url").ifBlank { item.optString("source_video_url") }, "video", "视频 ${i + 1}")
    }
    val imageList = data.optJSONArray("image_list") ?: JSONArray()
    for (i in 0 until imageList.length()) {
        // Plain strings and objects are both accepted. Entries of any other type add nothing.
        val item = imageList.opt(i)
        when (item) {
            is String -> addItem(item, "image", "图片 ${i + 1}")
            is JSONObject -> {
                addItem(item.optString("url"), "image", "图片 ${i + 1}")
                // optString returns an empty string when the key is missing, so an image with no
                // live photo adds no video.
                addItem(item.optString("live_photo_url"), "video", "实况 ${i + 1}")
            }
        }
    }
    addItem(data.optString("audio_url"), "audio", "音频")
    // raw keeps the whole data object so that history() can rebuild this result later.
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
