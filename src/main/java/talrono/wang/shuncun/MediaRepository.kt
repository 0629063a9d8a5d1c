package talrono.wang.shuncun

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MediaRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("shuncun", Context.MODE_PRIVATE)

    /**
     * One malformed entry makes the whole history read as empty.
     */
    fun history(): List<ParsedMedia> = runCatching {
        val array = JSONArray(prefs.getString("history", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            decodeMedia(item.getJSONObject("data"), item.getString("source"))
        }
    }.getOrDefault(emptyList())

    fun clearHistory() = prefs.edit().remove("history").apply()

    suspend fun parse(text: String): ParsedMedia = withContext(Dispatchers.IO) {
        val source = extractLink(text) ?: throw IllegalArgumentException("请粘贴包含 http 或 https 链接的分享文案")
        // The remote config is fetched only while no usable key is cached.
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
                // With redirects off, a 3xx response is not followed and falls into the failure
                // branch below, since only 200..299 counts as success.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-API-Key", apiKey)
            }
            connection.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
            // An empty or non-JSON body becomes null and is reported as a failure rather than
            // thrown from here.
            val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
            // Success needs both HTTP 2xx and a body "code" of 200; a missing "succ" counts as
            // true, so only an explicit false fails.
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
            val media = decodeMedia(json.getJSONObject("data"), source)
            if (media.items.isEmpty()) throw IllegalStateException("没有找到可下载的媒体，请尝试其他分享链接")
            // Newest first, deduplicated by source, capped at 50: with 50 stored and a new source,
            // the oldest entry is dropped.
            val history = (listOf(media) + history().filterNot { it.source == media.source }).take(50)
            prefs.edit().putString(
                "history",
                JSONArray().apply {
                    history.forEach { put(JSONObject().put("source", it.source).put("data", JSONObject(it.raw))) }
                }.toString()
            ).apply()
            media
        } finally {
            connection.disconnect()
        }
    }

    fun download(media: ParsedMedia, item: MediaItem): Long {
        val extension = when (item.kind) {
            "video" -> "mp4"
            "audio" -> "mp3"
            else -> Uri.parse(item.url).lastPathSegment?.substringAfterLast('.', "jpg")?.lowercase()
                ?.takeIf { it in listOf("jpg", "jpeg", "png", "webp", "gif", "heic") } ?: "jpg"
        }
        val base = media.title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(45)
        // The timestamp keeps repeated downloads of the same item from sharing a file name.
        val fileName = "${base}_${item.label}_${System.currentTimeMillis()}.$extension"
        val request = DownloadManager.Request(Uri.parse(item.url))
            .setTitle("瞬存 · ${item.label}")
            .setDescription(media.title)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "瞬存/$fileName")
            .addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        platformReferer(media.platform).takeIf(String::isNotBlank)?.let { request.addRequestHeader("Referer", it) }
        // The API key is only sent along when the file is served by the parse service itself
        Uri.parse(item.url).takeIf {
            // Exact https, host and port matching keeps the key off lookalike hosts, other ports
            // and plain http; port -1 means the URL gives no port.
            it.scheme == "https" && it.host == "media-api.example" && (it.port == -1 || it.port == 443)
        }?.let { ConfigStore.apiKey?.let { key -> request.addRequestHeader("X-API-Key", key) } }
        return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    suspend fun downloads(): List<DownloadRecord> = withContext(Dispatchers.IO) {
        runCatching {
            // A missing folder makes listFiles return null, which ends as an empty list.
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "瞬存")
                .listFiles()
                ?.filter { it.isFile }
                ?.map { DownloadRecord(it.name, it.absolutePath, it.length(), it.lastModified()) }
                ?.sortedByDescending { it.modified }
        }.getOrDefault(emptyList()) ?: emptyList()
    }
}
