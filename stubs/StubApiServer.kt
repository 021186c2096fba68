// Stand-in for the company's offers API server, which can't be had here (README, "Stand-ins").
// It serves the API that ApiClient and ApiSync call, for real and in memory: HTTPS on this
// machine, with the self-signed certificate the build makes (localhost.p12 on the test class
// path). Tests and the README's start use it; nothing tests it.
package stubs

import com.galdania.dahabia.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** Listens where [baseUrl] points (BuildConfig.API_BASE_URL by default) until [stop]. */
class StubApiServer(baseUrl: String = BuildConfig.API_BASE_URL) {

    /** What the server holds for one installation. */
    class Installation(val key: String) {
        @Volatile var fcmToken: String? = null
        @Volatile var notificationPermission: String? = null
        @Volatile var phone: String? = null
        /** Received events, once per event_id. */
        val events = ConcurrentHashMap<String, JSONObject>()
    }

    val installations = ConcurrentHashMap<String, Installation>()

    /** Setting: when not null, every request is answered 429 with this Retry-After value. */
    @Volatile var retryAfter: String? = null

    /** Settings: the company that status replies name. */
    var companyDisplayName = "Stub Company"
    var companyFullName = "Stub Company for Offers Ltd."
    var facebookUrl = "https://www.facebook.com/stubcompany"

    private val prefix: String
    private val server: HttpsServer

    init {
        val base = URI(baseUrl)
        prefix = base.path.trimEnd('/') + "/installations"
        server = HttpsServer.create(InetSocketAddress(base.host, base.port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext(prefix) { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        StubApiServer::class.java.getResourceAsStream("/localhost.p12").use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        retryAfter?.let { return reply(exchange, 429, error("rate_limited", "Too many requests"), it) }
        val body = runCatching { JSONObject(text.ifEmpty { "{}" }) }.getOrNull()
            ?: return reply(exchange, 400, error("invalid_json", "Body is not JSON"))
        // Path below /installations: "" to register, or "{id}/{what}".
        val parts = exchange.requestURI.path.removePrefix(prefix).trim('/').split('/')
        val method = exchange.requestMethod
        if (parts == listOf("") && method == "POST") return register(exchange, body)

        val id = parts[0]
        val installation = installations[id]
            ?: return reply(exchange, 404, error("not_found", "Unknown installation"))
        val headers = exchange.requestHeaders
        if (headers.getFirst("X-Install-Id") != id || headers.getFirst("X-Install-Key") != installation.key) {
            return reply(exchange, 401, error("unauthorized", "Installation id and key do not match"))
        }
        val ok = JSONObject().put("ok", true)
        when ("$method ${parts.getOrNull(1)}") {
            "PUT token" -> installation.fcmToken = body.optString("fcm_token").ifEmpty {
                return reply(exchange, 422, error("invalid_token", "fcm_token is required"))
            }
            "PUT notification-permission" -> installation.notificationPermission =
                body.optString("status").takeIf { it == "granted" || it == "denied" }
                    ?: return reply(exchange, 422, error("invalid_status", "status must be granted or denied"))
            "PUT phone" -> {
                val phone = body.optString("phone")
                if (!PHONE.matches(phone) || !body.optBoolean("consent", false)) {
                    return reply(exchange, 422, error("invalid_phone", "Phone must be 09[1-5] and seven digits, with consent"))
                }
                installation.phone = phone
            }
            "DELETE phone" -> installation.phone = null
            "GET status" -> ok.put("install_id", id)
                .put("fcm_token", installation.fcmToken ?: JSONObject.NULL)
                .put("notification_permission", installation.notificationPermission ?: JSONObject.NULL)
                .put("phone", installation.phone ?: JSONObject.NULL)
                .put("events", installation.events.size)
                .put(
                    "company",
                    JSONObject().put("display_name", companyDisplayName)
                        .put("full_name", companyFullName)
                        .put("facebook_url", facebookUrl),
                )
            "POST events" -> ok.put("accepted_ids", accept(installation, body.optJSONArray("events") ?: JSONArray()))
            else -> return reply(exchange, 404, error("not_found", "No such endpoint"))
        }
        reply(exchange, 200, ok)
    }

    private fun register(exchange: HttpExchange, body: JSONObject) {
        if (body.optString("app_version").isEmpty() || !body.has("locale")) {
            return reply(exchange, 422, error("invalid_installation", "app_version and locale are required"))
        }
        val id = UUID.randomUUID().toString()
        val key = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        installations[id] = Installation(key)
        reply(exchange, 201, JSONObject().put("ok", true).put("install_id", id).put("install_key", key))
    }

    /** Keeps each well-formed event once per event_id; returns the ids of all well-formed ones. */
    private fun accept(installation: Installation, events: JSONArray): JSONArray {
        val accepted = JSONArray()
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            val eventId = event.optString("event_id")
            if (eventId.isEmpty() || event.optString("type").isEmpty() || event.optString("ts").isEmpty()) continue
            installation.events.putIfAbsent(eventId, event)
            accepted.put(eventId)
        }
        return accepted
    }

    private fun error(code: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message))

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject, retryAfter: String? = null) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        retryAfter?.let { exchange.responseHeaders.set("Retry-After", it) }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val PHONE = Regex("^09[1-5]\\d{7}$")
    }
}
