package com.galdania.dahabia.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galdania.dahabia.ApiSync
import com.galdania.dahabia.Notifications
import com.galdania.dahabia.Prefs
import com.galdania.dahabia.R
import com.galdania.dahabia.GaldaniaApp
import kotlin.concurrent.thread

/**
 * FCM receiver. Messages arriving while the app is in the foreground are
 * suppressed so a live user is never interrupted with a push notification.
 */
class YmMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Blank tokens are neither stored nor synced.
        if (token.isBlank()) return
        val ctx = applicationContext
        // Stored before the network push, so the token is kept even if the sync fails.
        Prefs.setFcmToken(ctx, token)
        // Network work runs off the callback thread. As a daemon it won't keep the process alive.
        thread(name = "ym-token-sync", isDaemon = true) {
            val ok = ApiSync.pushToken(ctx, token)
            Log.i(TAG, "onNewToken synced=$ok")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // ── Foreground presence gate ──────────────────────────────────────────
        // If the app is currently in the foreground, never notify. Counting is
        // tracked by GaldaniaApp's lifecycle callbacks.
        if (GaldaniaApp.isForeground()) {
            Log.i(TAG, "suppressed notification while app in foreground")
            return
        }

        // Skip messages that were already shown.
        val messageId = message.messageId
        // Messages with a null or blank id skip deduplication and may be shown again.
        if (!messageId.isNullOrBlank() && Prefs.shownMessageIds(this).contains(messageId)) {
            Log.i(TAG, "duplicate messageId ignored: $messageId")
            return
        }

        val data = message.data
        val n = message.notification

        // A payload title wins over data keys. The default applies only when all are blank.
        val title = firstNonBlank(
            n?.title,
            data["title"],
            data["offer_title"]
        ) ?: getString(R.string.notification_default_title)

        val body = firstNonBlank(
            n?.body,
            data["body"],
            data["offer_body"],
            data["message"]
        )

        // A non-numeric id becomes null rather than failing, e.g. "42" gives 42 and "abc" gives
        // null.
        val campaignId = firstNonBlank(data["campaign_id"], data["campaignId"])?.toLongOrNull()
        val offerUrl = firstNonBlank(data["offer_url"], data["url"], data["link"])

        // A title alone is not enough, since it always has a fallback.
        if (body.isNullOrBlank() && offerUrl.isNullOrBlank()) {
            // Nothing useful to display.
            Log.i(TAG, "message without displayable content ignored")
            return
        }

        Notifications.showOffer(this, title, body, campaignId, offerUrl)

        // Recorded only after showOffer returns, so a throw there leaves the id unrecorded.
        if (!messageId.isNullOrBlank()) {
            Prefs.addShownMessageId(this, messageId)
        }
    }

    /**
     * Returns the first non-null, non-blank value, e.g. (null, " ", "x") gives "x".
     */
    private fun firstNonBlank(vararg values: String?): String? {
        for (v in values) if (!v.isNullOrBlank()) return v
        return null
    }

    companion object {
        private const val TAG = "YmMessagingService"
    }
}
