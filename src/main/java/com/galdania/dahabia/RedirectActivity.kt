/*
 * Handles a notification tap or link intent without showing any UI. It reads a campaign id and an
 * offer URL from the intent and queues a notification_open event when either is present. It opens
 * the URL only when LinkOpener.isSafeHttps accepts it, and it always starts an asynchronous
 * EventQueue flush. Both onCreate and onNewIntent run the same handle step and then finish,
 * whether handling succeeded or threw. For both values, extras take precedence over the intent's
 * data uri.
 */
package com.galdania.dahabia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Transparent intermediate activity for notification + deep-link taps.
 *
 * A tap routes the user through here, fires the `notification_open` event,
 * and then hands the destination to [LinkOpener].
 *
 * Only https destinations are honoured; anything else is refused.
 */
class RedirectActivity : AppCompatActivity() {

    companion object {
        const val ACTION_OPEN_OFFER = "com.galdania.dahabia.OPEN_OFFER"
        const val EXTRA_CAMPAIGN_ID = "campaign_id"
        const val EXTRA_OFFER_URL = "offer_url"
        /**
         * Checked second, after offer_url, both among the extras and among the uri query
         * parameters.
         */
        private const val EXTRA_URL_ALT = "url"
        private const val TAG = "YmRedirect"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { handle(intent) }
            .onFailure { Log.w(TAG, "handle intent failed", it) }
            .also { finish() }
    }

    /**
     * Reached when an existing instance receives an intent, for example under the
     * FLAG_ACTIVITY_CLEAR_TOP set by Notifications. The new intent is handled directly, rather
     * than the one the activity was created with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        runCatching { handle(intent) }
            .onFailure { Log.w(TAG, "handle new intent failed", it) }
            .also { finish() }
    }

    private fun handle(intent: Intent?) {
        val appContext = applicationContext

        val campaignId = extractCampaignId(intent)
        val offerUrl = extractOfferUrl(intent)

        // 1) open analytics for the tap
        if (campaignId != null || offerUrl != null) {
            EventQueue.enqueue(appContext, EventQueue.TYPE_NOTIFICATION_OPEN, campaignId)
        }

        // 2) open the destination, if safe
        if (LinkOpener.isSafeHttps(offerUrl)) {
            // A second event records the attempt to open and is queued before LinkOpener.open
            // runs.
            EventQueue.enqueue(appContext, EventQueue.TYPE_LINK_OPEN_ATTEMPT, campaignId)

            val launched = LinkOpener.open(appContext, offerUrl)
            if (!launched) {
                // System could not resolve any handler — tell the user clearly.
                Toast.makeText(appContext, R.string.error_no_app_for_link, Toast.LENGTH_SHORT).show()
            }
        } else if (!offerUrl.isNullOrBlank()) {
            Log.w(TAG, "rejected non-https offer_url")
        }

        // 3) best-effort flush analytics in the background
        EventQueue.flushAsync(appContext)
    }

    private fun extractCampaignId(intent: Intent?): Long? {
        if (intent == null) return null
        // Failures while reading extras fall through to the uri.
        runCatching {
            // With no extras, this lambda yields null and reading moves on to the uri.
            val bundle = intent.extras ?: return@runCatching null
            val fromExtra = runCatching { bundle.getLong(EXTRA_CAMPAIGN_ID, 0L) }.getOrDefault(0L)
            // Inside the inline runCatching, this return exits extractCampaignId itself. A value
            // of 0 or below counts as absent, so a zero id falls through to the string form and
            // then to the uri.
            if (fromExtra > 0L) return fromExtra
            // Covers ids sent as strings: " 42 " is trimmed and parsed to 42, while "abc" gives
            // null.
            val asString = runCatching { bundle.getString(EXTRA_CAMPAIGN_ID) }.getOrNull()
                ?.trim()
                ?.toLongOrNull()
            if (asString != null && asString > 0L) return asString
        }

        val data: Uri = intent.data ?: return null
        val fromQuery = data.getQueryParameter(EXTRA_CAMPAIGN_ID)?.trim()?.toLongOrNull()
        return if (fromQuery != null && fromQuery > 0L) fromQuery else null
    }

    private fun extractOfferUrl(intent: Intent?): String? {
        if (intent == null) return null

        intent.getStringExtra(EXTRA_OFFER_URL)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        intent.getStringExtra(EXTRA_URL_ALT)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

        val uri = intent.data ?: return null
        return uri.getQueryParameter(EXTRA_OFFER_URL)?.trim()?.takeIf { it.isNotEmpty() }
            ?: uri.getQueryParameter(EXTRA_URL_ALT)?.trim()?.takeIf { it.isNotEmpty() }
            ?: uri.toString().trim().takeIf { it.startsWith("https://") }
    }
}
