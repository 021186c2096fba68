/*
 * Wraps each installation endpoint in a call to ApiClient and returns either its ApiResponse or a
 * success flag. Only register works without stored credentials: it posts device details with no
 * auth headers and does not store anything from the reply here. Every other call needs a non-empty
 * install id already in Prefs. Without one it stops before any network call, returning false or a
 * -1 response with "not_registered". Successful token and permission updates are copied into
 * Prefs.
 */
package com.galdania.dahabia

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Installation sync operations: register installation, push FCM token, notify permission,
 * save or delete phone, fetch status.
 */
internal object ApiSync {

    /**
     * An empty stored id counts as missing, so no call is made with "/installations//…" in its
     * path.
     */
    private fun installId(context: Context): String? = Prefs.installId(context)?.takeIf { it.isNotEmpty() }

    /** `POST /v1/installations`. Sends no auth headers. */
    @Throws(JSONException::class)
    fun register(context: Context): ApiClient.ApiResponse {
        val body = JSONObject().apply {
            put("app_version", BuildConfig.VERSION_NAME)
            put("android_version", Build.VERSION.RELEASE ?: "")
            // JSONObject.NULL keeps the key with a JSON null; putting a Kotlin null would remove
            // the key.
            put("device_model", ApiClient.deviceModel() ?: JSONObject.NULL)
            // Sends only the language code, for example "en" rather than "en_US".
            put("locale", Locale.getDefault().language)
        }
        return ApiClient.call(context, "POST", "/installations", body, withAuth = false)
    }

    /** `PUT /v1/installations/{id}/token`. Empty tokens are skipped. */
    fun pushToken(context: Context, token: String): Boolean {
        val id = installId(context) ?: return false
        // Both checks return false before any request, so an empty token never reaches the server.
        if (token.isEmpty()) return false
        val body = JSONObject().put("fcm_token", token)
        val resp = ApiClient.call(context, "PUT", "/installations/$id/token", body, withAuth = true)
        // The synced token is recorded only after success, so after a failure the last confirmed
        // token stays stored.
        if (resp.isSuccess) Prefs.setSyncedToken(context, token)
        return resp.isSuccess
    }

    /** `PUT /v1/installations/{id}/notification-permission`. */
    fun pushPermission(context: Context, status: String): Boolean {
        val id = installId(context) ?: return false
        // Any value other than exactly "granted" is sent as "denied", including "Granted" or "".
        val normalized = if (status == "granted") "granted" else "denied"
        val body = JSONObject().put("status", normalized)
        val resp = ApiClient.call(context, "PUT", "/installations/$id/notification-permission", body, withAuth = true)
        if (resp.isSuccess) Prefs.setNotificationPermission(context, normalized)
        return resp.isSuccess
    }

    /** `PUT /v1/installations/{id}/phone`. Phone must already be normalized by the caller. */
    fun savePhone(context: Context, normalizedPhone: String): ApiClient.ApiResponse {
        val id = installId(context)
            ?: return ApiClient.ApiResponse(-1, null, transportError = "not_registered")
        val body = JSONObject().apply {
            put("phone", normalizedPhone)
            // Consent is always sent as true.
            put("consent", true)
        }
        return ApiClient.call(context, "PUT", "/installations/$id/phone", body, withAuth = true)
    }

    /** `DELETE /v1/installations/{id}/phone`. */
    fun deletePhone(context: Context): ApiClient.ApiResponse {
        val id = installId(context)
            ?: return ApiClient.ApiResponse(-1, null, transportError = "not_registered")
        // A null body means no Content-Type header and no request body are sent.
        return ApiClient.call(context, "DELETE", "/installations/$id/phone", null, withAuth = true)
    }

    /** `GET /v1/installations/{id}/status`. Returns the server's current view of delivery state. */
    fun fetchStatus(context: Context): ApiClient.ApiResponse {
        val id = installId(context)
            ?: return ApiClient.ApiResponse(-1, null, transportError = "not_registered")
        return ApiClient.call(context, "GET", "/installations/$id/status", null, withAuth = true)
    }
}
