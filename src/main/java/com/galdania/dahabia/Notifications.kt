/*
 * Posts a high-priority promotional notification for an offer, and a tap on it opens
 * RedirectActivity with the campaign id and offer URL as extras. showOffer drives the flow: it
 * stops when canPost reports notifications off, then calls ensureChannel and derives a
 * notification id from the campaign id. It then wraps the intent in a PendingIntent keyed by that
 * same id and posts the built notification. Failures in creating the channel, checking the enabled
 * state or posting are caught, and each is either logged or turned into false rather than thrown.
 */
package com.galdania.dahabia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Local notification helper for offers.
 *
 * Renders the given title/body into a notification on the offers channel.
 */
object Notifications {

    /**
     * Public so that channel creation and NotificationCompat.Builder share one id. ensureChannel
     * creates the channel only when it is missing, so the name, importance and light settings
     * there apply only to the first creation under this id.
     */
    const val CHANNEL_ID = "ym_offers"
    private const val TAG = "YmNotifications"
    private const val BASE_NOTIFICATION_ID = 10_000

    fun ensureChannel(context: Context) {
        // Notification channels exist from API 26, so older releases create none and return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.channel_offers_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = context.getString(R.string.channel_offers_desc)
                    enableLights(true)
                    lightColor = ContextCompat.getColor(context, R.color.brand_primary)
                    enableVibration(true)
                }
                manager.createNotificationChannel(channel)
            }
        }.onFailure { Log.w(TAG, "create channel failed", it) }
    }

    /**
     * Any exception from the check counts as disabled, so showOffer then posts nothing.
     */
    fun canPost(context: Context): Boolean = runCatching {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }.getOrDefault(false)

    fun showOffer(
        context: Context,
        title: String,
        body: String?,
        campaignId: Long?,
        offerUrl: String?
    ) {
        if (!canPost(context)) {
            Log.i(TAG, "notifications disabled by user; skipped")
            return
        }

        ensureChannel(context)

        // Ids fall in a 5,000-wide band starting at 10,000. Campaign 12345 gives 10,000 + 2,345 =
        // 12,345, and null gives 10,000. Campaigns 3 and 5,003 both give 10,003, so the later
        // posting replaces the earlier one. Kotlin's % keeps the sign, so campaign -7 gives 9,993.
        val notificationId = BASE_NOTIFICATION_ID + ((campaignId ?: 0L) % 5_000L).toInt()

        // Route user taps through a tiny redirect activity so we can fire analytics.
        val intent = Intent(context, RedirectActivity::class.java).apply {
            action = RedirectActivity.ACTION_OPEN_OFFER
            if (campaignId != null) putExtra(RedirectActivity.EXTRA_CAMPAIGN_ID, campaignId)
            if (!offerUrl.isNullOrBlank()) putExtra(RedirectActivity.EXTRA_OFFER_URL, offerUrl)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT overwrites the extras of any PendingIntent already held under that
        // id.
        val pending = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // When the body is null, the expanded text falls back to the title.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.brand_primary))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: title))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_PROMO)
            .setAutoCancel(true)
            .setContentIntent(pending)

        runCatching {
            NotificationManagerCompat.from(context).notify(notificationId, notification.build())
        }.onFailure { Log.w(TAG, "notify failed", it) }
    }
}
