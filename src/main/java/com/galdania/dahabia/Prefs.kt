/*
 * Keeps the app's local state in one private SharedPreferences file. That state covers install
 * credentials, the current and last-synced FCM tokens, notification-permission status, a masked
 * phone, company display details, rate-limit and flush timing, and the ids of recently shown
 * messages. Each accessor reopens the file through of, and each setter writes its keys in a single
 * edit committed with apply. Related keys, such as the credentials and the registered flag,
 * therefore change together. Readers fall back to null, false, zero or an empty set when a key was
 * never written.
 */
package com.galdania.dahabia

import android.content.Context
import android.content.SharedPreferences

/**
 * Centralised private SharedPreferences wrapper.
 *
 * Stores:
 *  - install credentials (id/key)
 *  - FCM token + sync state
 *  - notification permission state
 *  - has_phone + masked phone (NOT the raw number)
 *  - company display info (name + Facebook URL)
 *  - rate-limit timer
 *  - bounded list of already-shown message ids
 */
object Prefs {

    /**
     * Changing this file name would leave every value written under the old name unread.
     */
    private const val FILE = "ym_private_prefs"

    // Install credentials
    private const val K_INSTALL_ID = "install_id"
    private const val K_INSTALL_KEY = "install_key"
    private const val K_REGISTERED = "registered"

    // FCM
    private const val K_FCM_TOKEN = "fcm_token"
    private const val K_FCM_TOKEN_SYNCED = "fcm_token_synced"

    // Notification permission
    private const val K_NOTIF_PERMISSION = "notif_permission"
    private const val K_NOTIF_REQUESTED = "notif_permission_requested"

    // Phone state — NOT raw phone
    private const val K_HAS_PHONE = "has_phone"
    private const val K_PHONE_MASKED = "phone_masked"

    // Company context
    private const val K_COMPANY_DISPLAY_NAME = "company_display_name"
    private const val K_COMPANY_FULL_NAME = "company_full_name"
    private const val K_FACEBOOK_URL = "facebook_url"

    // Rate-limit / queue timing
    private const val K_RATE_LIMIT_UNTIL = "rate_limit_until"
    private const val K_FLUSH_AT = "events_next_flush_at"
    private const val K_FLUSH_FAILURES = "events_failures"

    // Bounded shown-message ids
    private const val K_SHOWN_IDS = "shown_message_ids"
    private const val K_SHOWN_IDS_ORDER = "shown_message_ids_order"

    /**
     * Uses the application context, so callers reach the same preferences file whichever
     * component's context they pass.
     */
    fun of(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ── credentials ───────────────────────────────────────────────────────

    fun installId(context: Context): String? = of(context).getString(K_INSTALL_ID, null)
    fun installKey(context: Context): String? = of(context).getString(K_INSTALL_KEY, null)
    fun isRegistered(context: Context): Boolean = of(context).getBoolean(K_REGISTERED, false)

    /**
     * isRegistered reads true only after this call, because the registered flag is written in the
     * same edit as the id and key.
     */
    fun setCredentials(context: Context, installId: String, installKey: String) {
        of(context).edit()
            .putString(K_INSTALL_ID, installId)
            .putString(K_INSTALL_KEY, installKey)
            .putBoolean(K_REGISTERED, true)
            .apply()
    }

    // ── FCM ──────────────────────────────────────────────────────────────

    fun fcmToken(context: Context): String? = of(context).getString(K_FCM_TOKEN, null)

    fun setFcmToken(context: Context, token: String) {
        of(context).edit().putString(K_FCM_TOKEN, token).apply()
    }

    /**
     * Stored under its own key beside the current token, so the two can differ until
     * setSyncedToken is called with the current one.
     */
    fun syncedToken(context: Context): String? =
        of(context).getString(K_FCM_TOKEN_SYNCED, null)

    fun setSyncedToken(context: Context, token: String) {
        of(context).edit().putString(K_FCM_TOKEN_SYNCED, token).apply()
    }

    // ── notification permission ───────────────────────────────────────────

    fun notificationPermission(context: Context): String? =
        of(context).getString(K_NOTIF_PERMISSION, null)

    fun setNotificationPermission(context: Context, status: String) {
        of(context).edit().putString(K_NOTIF_PERMISSION, status).apply()
    }

    fun notificationPermissionRequested(context: Context): Boolean =
        of(context).getBoolean(K_NOTIF_REQUESTED, false)

    /**
     * Only ever sets the flag; nothing here resets it to false.
     */
    fun setNotificationPermissionRequested(context: Context) {
        of(context).edit().putBoolean(K_NOTIF_REQUESTED, true).apply()
    }

    // ── phone state ──────────────────────────────────────────────────────

    fun hasPhone(context: Context): Boolean = of(context).getBoolean(K_HAS_PHONE, false)

    fun maskedPhone(context: Context): String? =
        of(context).getString(K_PHONE_MASKED, null)

    /**
     * Takes a string that is already masked; hasPhone and the masked value are set in one edit.
     */
    fun setPhone(context: Context, masked: String) {
        of(context).edit()
            .putBoolean(K_HAS_PHONE, true)
            .putString(K_PHONE_MASKED, masked)
            .apply()
    }

    /**
     * hasPhone is written as false rather than removed, while the masked value is removed, so
     * maskedPhone then returns null.
     */
    fun clearPhone(context: Context) {
        of(context).edit()
            .putBoolean(K_HAS_PHONE, false)
            .remove(K_PHONE_MASKED)
            .apply()
    }

    // ── company context ──────────────────────────────────────────────────

    fun facebookUrl(context: Context): String? =
        of(context).getString(K_FACEBOOK_URL, null)

    fun companyDisplayName(context: Context): String? =
        of(context).getString(K_COMPANY_DISPLAY_NAME, null)

    fun companyFullName(context: Context): String? =
        of(context).getString(K_COMPANY_FULL_NAME, null)

    /**
     * SharedPreferences treats a null string value as removal, so passing null for any argument
     * deletes that key and its reader then returns null.
     */
    fun setCompany(context: Context, displayName: String?, fullName: String?, facebookUrl: String?) {
        of(context).edit()
            .putString(K_COMPANY_DISPLAY_NAME, displayName)
            .putString(K_COMPANY_FULL_NAME, fullName)
            .putString(K_FACEBOOK_URL, facebookUrl)
            .apply()
    }

    // ── rate-limit / flush ───────────────────────────────────────────────

    fun rateLimitedUntil(context: Context): Long =
        of(context).getLong(K_RATE_LIMIT_UNTIL, 0L)

    fun setRateLimitedUntil(context: Context, epochMillis: Long) {
        of(context).edit().putLong(K_RATE_LIMIT_UNTIL, epochMillis).apply()
    }

    /**
     * Compares against wall-clock time, so the default 0 never counts as limited. A stored time
     * 60,000 ms ahead keeps this true for that minute, unless the device clock is changed.
     */
    fun isRateLimited(context: Context): Boolean =
        rateLimitedUntil(context) > System.currentTimeMillis()

    /**
     * Reads 0 when no flush time has ever been stored.
     */
    fun nextFlushAt(context: Context): Long = of(context).getLong(K_FLUSH_AT, 0L)

    fun setNextFlushAt(context: Context, epochMillis: Long) {
        of(context).edit().putLong(K_FLUSH_AT, epochMillis).apply()
    }

    fun flushFailures(context: Context): Int = of(context).getInt(K_FLUSH_FAILURES, 0)

    /**
     * Stores the count as given; nothing here caps or resets it.
     */
    fun setFlushFailures(context: Context, count: Int) {
        of(context).edit().putInt(K_FLUSH_FAILURES, count).apply()
    }

    // ── bounded shown ids ────────────────────────────────────────────────

    fun shownMessageIds(context: Context): Set<String> =
        of(context).getStringSet(K_SHOWN_IDS, emptySet()) ?: emptySet()

    fun addShownMessageId(context: Context, id: String) {
        // The set returned by getStringSet must not be modified, so it is copied first. A stored
        // string set keeps no order, so the ids are also kept in insertion order, one per line, and
        // that order is read where it exists. An id that is already present changes neither the
        // size nor the order.
        val order = of(context).getString(K_SHOWN_IDS_ORDER, null)?.split('\n')
        // When the ordered string is missing, such as when only the string set has been written,
        // the stored set seeds the list in whatever order it comes back.
        val current = LinkedHashSet(order ?: shownMessageIds(context))
        current.add(id)
        // Keeps at most 25 ids by dropping the oldest. With 25 stored, adding a new id makes 26,
        // and the loop removes the first one inserted.
        while (current.size > 25) {
            current.remove(current.first())
        }
        // Both keys go in one edit, so the set and its ordered copy are written together.
        of(context).edit()
            .putStringSet(K_SHOWN_IDS, current)
            .putString(K_SHOWN_IDS_ORDER, current.joinToString("\n"))
            .apply()
    }
}
