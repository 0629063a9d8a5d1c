// Stand-in for the three outside hosts the app calls, which don't exist here: app-config.example
// (the remote config), media-api.example (POST /api/parse) and media-host.example (media files).
// One HTTPS server on 127.0.0.1:443; the build makes its self-signed key (target/stand-in.p12,
// which the test JVM also trusts) and the hosts file beside this one points the three names here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    /** The file served as app-config.example/shuncun.json: JSON with a key or update info, or a bare key. */
    @Volatile var config = File("stubs/server/shuncun.json")
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stand-in.p12").inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        when (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) {
            "app-config.example" -> send(exchange, 200, config.readBytes())
            "media-api.example" -> parse(exchange)
            else -> File("stubs/server/host", exchange.requestURI.path).let {
                if (it.isFile) send(exchange, 200, it.readBytes()) else send(exchange, 404, ByteArray(0))
            }
        }
    }

    private fun parse(exchange: HttpExchange) {
        val key = key()
        if (key == null || exchange.requestHeaders.getFirst("X-API-Key") != key) return reply(exchange, 401, null)
        val text = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("text")
        val link = Regex("""https?://[\w.:/%?&=#~+-]+""").find(text)?.value
        val page = link?.let { runCatching { fetch(it) }.getOrNull() } ?: return reply(exchange, 404, null)
        reply(exchange, 200, JSONObject()
            .put("title", Regex("<title>(.*?)</title>").find(page)?.groupValues?.get(1).orEmpty())
            .put("platform", meta(page, "og:site_name") ?: URI(link).host)
            .put("author", JSONObject().put("nickname", meta(page, "author").orEmpty()))
            .put("cover_url", meta(page, "og:image").orEmpty())
            .put("video_url", sources(page, "video").firstOrNull().orEmpty())
            .put("image_list", JSONArray(sources(page, "img")))
            .put("audio_url", sources(page, "audio").firstOrNull().orEmpty()))
    }

    // The key of the served config: its apiKey or key field, or the bare text when it isn't JSON.
    private fun key(): String? {
        val text = config.readText().trim()
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return text
        return listOf("apiKey", "key").map(json::optString).firstOrNull(String::isNotBlank)
    }

    private fun fetch(link: String): String {
        val connection = URL(link).openConnection() as HttpURLConnection
        try {
            check(connection.responseCode == 200)
            return connection.inputStream.readBytes().toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun meta(page: String, name: String) =
        Regex("""<meta (?:name|property)="$name" content="([^"]*)"""").find(page)?.groupValues?.get(1)

    private fun sources(page: String, tag: String) =
        Regex("""<$tag [^>]*src="([^"]*)"""").findAll(page).map { it.groupValues[1] }.toList()

    private fun reply(exchange: HttpExchange, code: Int, data: JSONObject?) = send(exchange, code,
        JSONObject().put("code", code).put("succ", code == 200).putOpt("data", data).toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
