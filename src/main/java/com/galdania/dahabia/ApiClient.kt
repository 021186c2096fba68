/*
 * Sends JSON requests over HTTPS to the build-configured base URL and turns each outcome,
 * including network failures, into an ApiResponse instead of an exception. `call` checks the URL
 * scheme first, then a cooldown stored in Prefs, and only then opens the connection with version,
 * user-agent and optional install credential headers. It reads at most about 2 MB of the response
 * as JSON. A 429 writes a new cooldown back to Prefs, so later calls are answered locally until it
 * expires.
 */
package com.galdania.dahabia

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// HTTP status for rate limiting, named to avoid a magic number in control flow.
private const val HTTP_TOO_MANY_REQUESTS = 429

internal object ApiClient {

    private const val TAG = "YmApiClient"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000
    /**
     * Used when a 429 has no usable Retry-After: a missing header stores a cooldown of now + 60
     * 000 ms.
     */
    private const val DEFAULT_RETRY_AFTER_SEC = 60L

    /** Parsed response: http status, decoded JSON (null if none), Retry-After seconds and transport error. */
    data class ApiResponse(
        val httpCode: Int,
        val json: JSONObject?,
        val retryAfterSeconds: Long = 0L,
        val transportError: String? = null,
    ) {
        /**
         * Both checks must pass, so a 200 whose body is missing, not JSON, or has "ok" false still
         * counts as failure.
         */
        val isSuccess: Boolean get() = httpCode in 200..299 && json?.optBoolean("ok", false) == true
        val isRateLimited: Boolean get() = httpCode == HTTP_TOO_MANY_REQUESTS
        /**
         * Reads from the nested "error" object; an empty string is mapped to null so callers can
         * fall back with the elvis operator.
         */
        val errorCode: String?
            get() = json?.optJSONObject("error")?.optString("code")?.ifEmpty { null }
        val serverMessage: String?
            get() = json?.optJSONObject("error")?.optString("message")?.ifEmpty { null }
    }

    fun baseUrl(): String = BuildConfig.API_BASE_URL.trim().trimEnd('/')

    /** @return true when base URL is configured and uses HTTPS (required for network calls). */
    fun isConfiguredHttps(): Boolean = baseUrl().lowercase().startsWith("https://")

    fun userAgent(): String {
        val version = BuildConfig.VERSION_NAME
        val android = Build.VERSION.RELEASE
        val model = deviceModel() ?: "unknown"
        return "GaldaniaDahabia/$version (Android $android; $model)"
    }

    fun deviceModel(): String? {
        val raw = "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim()
        // When manufacturer and model are both blank this returns null, which userAgent shows as
        // "unknown"; longer values are cut to 120 characters.
        return raw.ifEmpty { null }?.take(120)
    }

    /**
     * Generic request helper. Honors and writes the locally-stored rate-limit cooldown, decodes JSON
     * when possible, and returns a result describing the outcome. Never throws for HTTP errors.
     */
    fun call(
        context: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
        withAuth: Boolean = true,
    ): ApiResponse {
        val appContext = context.applicationContext
        if (!isConfiguredHttps()) {
            Log.w(TAG, "API base url must be https: ${baseUrl()}")
            return ApiResponse(-1, null, transportError = "insecure_or_invalid_base_url")
        }

        val cooldown = Prefs.rateLimitedUntil(appContext)
        val now = System.currentTimeMillis()
        if (cooldown > now) {
            // Rounds down but never below 1, so 400 ms left still reports 1 s and a caller never
            // sees 0 while blocked; no request is sent.
            val remaining = ((cooldown - now) / 1000L).coerceAtLeast(1L)
            return ApiResponse(HTTP_TOO_MANY_REQUESTS, null, remaining)
        }

        // Adds the leading slash if missing, so "status" and "/status" build the same endpoint.
        val endpoint = baseUrl() + if (path.startsWith("/")) path else "/$path"
        var connection: HttpURLConnection? = null
        return try {
            val conn = URL(endpoint).openConnection()
            // The early return still runs finally, but connection is not yet assigned, so nothing
            // is disconnected.
            if (conn !is HttpsURLConnection) {
                return ApiResponse(-1, null, transportError = "https_only")
            }
            connection = conn
            conn.requestMethod = method.uppercase()
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            // Redirects are not followed, so a 3xx comes back as its own code and its body is read
            // from inputStream.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            conn.setRequestProperty("User-Agent", userAgent())

            if (withAuth) {
                Prefs.installId(appContext)?.let { conn.setRequestProperty("X-Install-Id", it) }
                Prefs.installKey(appContext)?.let { conn.setRequestProperty("X-Install-Key", it) }
            }

            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // Must be set before outputStream is opened; it sends a Content-Length instead of
                // buffering or chunking the body.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }

            // Reading responseCode is what completes the exchange; connect or read timeouts throw
            // here and reach the catch as code -1.
            val code = conn.responseCode
            val retryAfter = parseRetryAfter(conn.getHeaderField("Retry-After"), now)
            // errorStream may be null for an error with no body; the safe call then leaves json
            // null.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val json = stream?.use { parseJson(it) }

            if (code == HTTP_TOO_MANY_REQUESTS) {
                val seconds = if (retryAfter > 0L) retryAfter else DEFAULT_RETRY_AFTER_SEC
                // `now` was taken before sending, so with "Retry-After: 30" the cooldown ends 30 s
                // after the request began.
                Prefs.setRateLimitedUntil(appContext, now + seconds * 1000L)
                Log.w(TAG, "rate limited for ${seconds}s on $method $path")
            }

            // retryAfter is passed through for any status, not only 429.
            ApiResponse(code, json, retryAfter)
        } catch (t: Throwable) {
            Log.w(TAG, "request failed: $method $path", t)
            // Only the exception's simple class name is returned, for example
            // "SocketTimeoutException".
            ApiResponse(-1, null, transportError = t.javaClass.simpleName)
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    private fun parseJson(input: InputStream): JSONObject? {
        return try {
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            while (true) {
                val read = input.read(chunk)
                // read returns -1 at end of stream; 0 is treated the same way.
                if (read <= 0) break
                buffer.write(chunk, 0, read)
                // Once the buffer passes 2 MiB reading stops, and a cut-off body normally fails to
                // parse, so the result is null.
                if (buffer.size() > 2 * 1024 * 1024) break
            }
            val text = String(buffer.toByteArray(), Charsets.UTF_8).trim()
            if (text.isEmpty()) null else JSONObject(text)
        } catch (t: Throwable) {
            Log.w(TAG, "invalid json response", t)
            null
        }
    }

    /** Retry-After may be delta-seconds or an HTTP-date; we honor both. */
    private fun parseRetryAfter(header: String?, nowMillis: Long): Long {
        if (header.isNullOrBlank()) return 0L
        val raw = header.trim()
        val asInt = raw.toLongOrNull()
        // A numeric header is taken as seconds, with negatives clamped to 0.
        if (asInt != null) return asInt.coerceAtLeast(0L)
        return try {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            // An HTTP-date 90 s ahead gives 90; a past date gives 0.
            val target = format.parse(raw)?.time ?: return 0L
            ((target - nowMillis) / 1000L).coerceAtLeast(0L)
        } catch (_: Throwable) {
            0L
        }
    }
}
