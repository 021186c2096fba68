package com.galdania.dahabia

import android.content.Context
import android.util.Log

/**
 * Ordered first-run sequence — every phase idempotent and skip-safe:
 *
 *   1. ensure a local install_id (InstallStore)
 *   2. register the installation once → install_key (only if not registered)
 *   3. if FCM is configured: sync the token when new or changed, subscribe
 *      to the offers topic
 *   4. sync the notification permission when it changed
 *   5. flush the local event queue
 */
object FirstRun {

    private const val TAG = "YmFirstRun"
    /** Bounded wait for the FCM token inside the first-run sequence. */
    private const val TOKEN_TIMEOUT_MS = 3_500L

    data class Result(
        val registered: Boolean,
        val online: Boolean,
        val notificationsConfigured: Boolean,
    ) {
        /** True when registration completed and we are online. */
        val fullyReady get() = registered && online
    }

    /**
     * Idempotent, skip-safe sequence. Safe to call on every launch.
     * Registration runs before any FCM work.
     *
     * @param context any context; ApplicationContext is used.
     * @return a small status envelope (never sensitive).
     */
    fun ensureReady(context: Context): Result {
        val app = context.applicationContext

        // Step 1 — local install_id.
        val installId = InstallStore.ensureInstallId(app)
        // Only the first 8 characters go to the log.
        Log.i(TAG, "local install id ensured: ${installId.take(8)}…")

        // Step 2 — registration, ahead of the possibly slow FCM token fetch.
        var registered = Prefs.isRegistered(app)
        if (!registered) {
            registered = register(app)
        }

        // Step 3 — FCM token sync (bounded wait) and topic subscription;
        // skipped when Firebase is not configured or cannot initialize.
        val fcmConfigured = FcmBridge.isConfigured
        // ensureInitialized checks isConfigured too. Both checks must pass before any token work.
        if (fcmConfigured && FcmBridge.ensureInitialized(app)) {
            syncToken(app)
            FcmBridge.subscribeOffers(app)
        } else {
            Log.i(TAG, "FCM not configured — skipping token sync and topic subscription")
        }

        // Step 4 — device-state sync (notification permission).
        syncPermission(app)

        // Step 5 — flush local queue (best effort).
        runCatching { EventQueue.flushSync(app) }
            .onFailure { Log.w(TAG, "flush failed", it) }

        // online is sampled after the flush, so it reflects the state at the end of the sequence.
        return Result(
            registered = registered,
            online = Net.isOnline(app),
            notificationsConfigured = fcmConfigured,
        )
    }

    private fun register(app: Context): Boolean {
        val res = ApiSync.register(app)
        if (!res.isSuccess) {
            Log.w(TAG, "registration failed: http=${res.httpCode} code=${res.errorCode}")
            return false
        }
        val json = res.json ?: return false
        val returnedId = json.optString("install_id", "").trim()
        val key = json.optString("install_key", "").trim()
        // 36 is the length of a canonical UUID string. Any other length, or an empty key, counts
        // as no credentials.
        if (returnedId.length != 36 || key.isEmpty()) {
            Log.w(TAG, "registration response missing credentials")
            return false
        }
        // Store the id the server returned as the installation's id.
        Prefs.setCredentials(app, returnedId, key)
        // The server's id replaces the local id ensured in step 1.
        InstallStore.persistServerInstallId(app, returnedId)
        Log.i(TAG, "installation registered")
        return true
    }

    private fun syncToken(app: Context) {
        val token = FcmBridge.tokenBlocking(app, TOKEN_TIMEOUT_MS)
        if (token.isNullOrEmpty()) {
            Log.i(TAG, "no FCM token yet")
            return
        }
        // The token is stored locally even when no push follows. pushToken runs only when the
        // token differs from syncedToken.
        Prefs.setFcmToken(app, token)
        if (token != Prefs.syncedToken(app)) {
            ApiSync.pushToken(app, token)
        }
    }

    private fun syncPermission(app: Context) {
        val perm = if (Notifications.canPost(app)) "granted" else "denied"
        // Pushed only when the current state differs from the stored permission.
        if (Prefs.notificationPermission(app) != perm) {
            ApiSync.pushPermission(app, perm)
        }
    }
}
