package com.galdania.dahabia

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

/**
 * Firebase Cloud Messaging bridge — no google-services.json, no plugin.
 *
 * Firebase is initialized manually from built-in options when no
 * FirebaseApp exists yet; token fetch and topic subscription go through
 * the FirebaseMessaging singleton.
 */
object FcmBridge {

    private const val TAG = "YmFcm"

    const val OFFERS_TOPIC = "ym_offers_v1"

    /**
     * Written only inside the synchronized ensureInitialized.
     */
    @Volatile
    private var initialized = false

    /**
     * True only when every value passed to FirebaseOptions in ensureInitialized is non-empty.
     */
    val isConfigured: Boolean
        get() = "YOUR_FIREBASE_API_KEY".isNotEmpty() &&
                "YOUR_FIREBASE_PROJECT_ID".isNotEmpty() &&
                "YOUR_FIREBASE_APP_ID".isNotEmpty() &&
                "YOUR_FIREBASE_SENDER_ID".isNotEmpty()

    /**
     * Idempotent initialization.
     *
     * Uses an existing FirebaseApp when getApps() is non-empty; otherwise
     * initializes one manually. Never throws.
     *
     * @param context any context; ApplicationContext is used
     * @return true when FirebaseApp is available
     */
    @Synchronized
    fun ensureInitialized(context: Context): Boolean {
        if (!isConfigured) return false
        // Once set, later calls skip the getApps lookup.
        if (initialized) return true
        val app = context.applicationContext
        return runCatching {
            val apps = FirebaseApp.getApps(app)
            // Reuse an existing app, because initializeApp for the default name throws when one
            // already exists.
            if (apps.isNotEmpty()) {
                initialized = true
                return@runCatching true
            }
            val options = FirebaseOptions.Builder()
                .setApiKey("YOUR_FIREBASE_API_KEY")
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .setGcmSenderId("YOUR_FIREBASE_SENDER_ID")
                .build()
            FirebaseApp.initializeApp(app, options)
            initialized = true
            Log.i(TAG, "Firebase initialized manually (no google-services plugin)")
            true
        }.getOrElse { t ->
            Log.w(TAG, "Firebase initialization failed", t)
            // On failure, initialized is left false so the next call retries.
            initialized = false
            false
        }
    }

    /**
     * Current FCM token with a BOUNDED wait.
     *
     * Returns null when not configured, Firebase is unavailable, the call
     * fails, or no answer arrives within [timeoutMs].
     */
    fun tokenBlocking(context: Context, timeoutMs: Long = 8_000L): String? {
        if (!ensureInitialized(context)) return null
        return runCatching {
            // Blocks the calling thread for up to timeoutMs. Tasks.await throws on the main
            // thread, and that, like a timeout, ends in null.
            Tasks.await(FirebaseMessaging.getInstance().token, timeoutMs, TimeUnit.MILLISECONDS)
        }.getOrElse { t ->
            Log.w(TAG, "token fetch failed", t)
            null
        }
    }

    /** Best-effort topic subscription; completes asynchronously, never throws. */
    fun subscribeOffers(context: Context) {
        if (!ensureInitialized(context)) return
        runCatching {
            // The result arrives later. A failed subscription is only logged and is not retried
            // here.
            FirebaseMessaging.getInstance().subscribeToTopic(OFFERS_TOPIC)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "topic subscribe failed: $OFFERS_TOPIC")
                    }
                }
        }.onFailure { t -> Log.w(TAG, "topic subscribe error", t) }
    }
}
