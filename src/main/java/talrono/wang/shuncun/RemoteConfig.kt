/*
 * Downloads the remote config over HTTP on the IO dispatcher and reduces it to either an API key
 * or update details, never both. A body that does not parse as a JSON object is taken whole as the
 * key. A JSON object yields update info when it has a version code and download link, and a key
 * otherwise. Any failure yields an empty config, and fetchUpdate copies the result into
 * ConfigStore.
 */
package talrono.wang.shuncun

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class RemoteConfig(
    val apiKey: String?,
    val update: UpdateInfo?
)

// 远程配置地址
const val CONFIG_URL = "https://app-config.example/shuncun.json"

// 远程拉取 shuncun.json：有更新信息时返回更新信息，否则返回里面的 Key；失败时返回空配置
// 兼容纯文本（Key 本身）与 JSON（{"apiKey":"..."}）两种写法
suspend fun fetchRemoteConfig(): RemoteConfig = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL(CONFIG_URL).openConnection() as HttpURLConnection
        try {
            // Ten-second connect and read limits; a timeout throws and ends in the empty default
            // config.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", DOWNLOAD_UA)
            val text = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                .use { it.readText() }
                .trim()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (json == null) {
                // 不是 JSON 时整段文本就是 Key
                RemoteConfig(text.takeIf { it.isNotBlank() }, null)
            } else {
                // Both fields are required: a versionCode with an empty downloadUrl yields no
                // update and falls through to key lookup.
                val updateInfo = if (json.has("versionCode") && json.optString("downloadUrl").isNotBlank()) {
                    UpdateInfo(
                        versionCode = json.optInt("versionCode"),
                        versionName = json.optString("versionName"),
                        forceUpdate = json.optBoolean("forceUpdate", false),
                        downloadUrl = json.optString("downloadUrl"),
                        updateMessage = json.optString("updateMessage")
                    )
                } else {
                    null
                }
                if (updateInfo == null) {
                    // 依次尝试这些字段，取第一个非空的 Key
                    val key = listOf("apiKey", "key", "videoApiKey", "video_api_key")
                        .map { json.optString(it) }
                        .firstOrNull { it.isNotBlank() }
                    RemoteConfig(key, null)
                } else {
                    // Any API key in the same JSON is dropped when an update is present.
                    RemoteConfig(null, updateInfo)
                }
            }
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(RemoteConfig(null, null))
}

// 启动时检查更新:和 parse 一样把拉到的配置存进 ConfigStore,再返回其中的更新信息
suspend fun fetchUpdate(): UpdateInfo? = fetchRemoteConfig().also {
    // Both values are overwritten on every call, so a failed fetch or an update response leaves
    // ConfigStore.apiKey null.
    ConfigStore.apiKey = it.apiKey
    ConfigStore.update = it.update
}.update
