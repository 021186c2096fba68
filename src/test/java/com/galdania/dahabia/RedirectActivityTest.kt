/*
 * Starts RedirectActivity with offer intents and checks which link it opens and which events it
 * queues. tap returns the next activity the app started, or null when nothing started. queued
 * waits until the queue holds count events and returns each as its type and campaign id, with 0
 * where campaign_id is absent.
 */
package com.galdania.dahabia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AndroidHost.idleUntil

@RunWith(RobolectricTestRunner::class)
class RedirectActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun tap(intent: Intent): Intent? {
        // setup runs the activity's creation, where it opens the link.
        Robolectric.buildActivity(RedirectActivity::class.java, intent).setup()
        return shadowOf(app).nextStartedActivity
    }

    private fun offer(url: String) = Intent(RedirectActivity.ACTION_OPEN_OFFER)
        .putExtra(RedirectActivity.EXTRA_CAMPAIGN_ID, 42L)
        .putExtra(RedirectActivity.EXTRA_OFFER_URL, url)

    /** The queued events as (type, campaign id), once [count] are in the file. */
    private fun queued(count: Int): List<Pair<String, Long>> {
        assertTrue(idleUntil { EventQueue.pendingCount(app) == count })
        return File(app.noBackupFilesDir, "pending_events.jsonl").readLines()
            .map { JSONObject(it) }.map { it.getString("type") to it.optLong("campaign_id") }
    }

    @Test
    fun tapQueuesEventsAndOpensTheHttpsLink() {
        val started = tap(offer("https://example.com/offer"))!!
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/offer", started.dataString)
        // With no package set, any app that handles the link may take it.
        assertNull(started.`package`)
        // One tap queues two events, both carrying campaign 42. Sorting makes the check ignore the
        // order in the file.
        assertEquals(
            listOf(EventQueue.TYPE_LINK_OPEN_ATTEMPT to 42L, EventQueue.TYPE_NOTIFICATION_OPEN to 42L),
            queued(2).sortedBy { it.first },
        )
    }

    @Test
    fun facebookLinkGoesToTheFacebookAppFirst() {
        val url = "https://m.facebook.com/offers"
        val facebook = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.facebook.katana")
        // Makes a Facebook app activity resolve this exact intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            facebook,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.facebook.katana"; name = "Main" } },
        )
        // When that app resolves, the redirect targets its package first.
        assertEquals("com.facebook.katana", tap(offer(url))!!.`package`)
    }

    @Test
    fun aToastWhenNoAppCanOpenItAndNonHttpsIsRefused() {
        // checkActivities(true) makes a start fail when no activity resolves the intent, so
        // nothing starts and the toast shows.
        shadowOf(app).checkActivities(true)
        assertNull(tap(offer("https://example.com/offer")))
        assertEquals(app.getString(R.string.error_no_app_for_link), ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        // Non-https links start nothing. The four queued events from these three taps hold exactly
        // one link attempt, from the https tap.
        assertNull(tap(offer("http://example.com/offer")))
        assertNull(tap(offer("javascript:alert(1)")))
        // Only the https tap tried a link.
        assertEquals(1, queued(4).count { it.first == EventQueue.TYPE_LINK_OPEN_ATTEMPT })
    }

    @Test
    fun readsCampaignAndLinkFromExtrasBeforeTheUri() {
        // A deep link that carries both the campaign and the offer link in its query.
        val deepLink = Uri.parse("https://deep.example/o?campaign_id=9&offer_url=https://query.example/")
        val withUrlExtra = Intent(Intent.ACTION_VIEW, deepLink)
            .putExtra("url", "https://extra.example/")
            .putExtra(RedirectActivity.EXTRA_CAMPAIGN_ID, "7")
        // Extras take precedence: the "url" extra over the query's offer_url, and the campaign
        // extra, given as the string "7", over the query's 9.
        assertEquals("https://extra.example/", tap(withUrlExtra)!!.dataString)
        // Without extras, both values come from the query.
        assertEquals("https://query.example/", tap(Intent(Intent.ACTION_VIEW, deepLink))!!.dataString)
        val bare = Uri.parse("https://deep.example/o?campaign_id=0")
        // With no offer_url in the query, the deep link itself is opened.
        assertEquals(bare.toString(), tap(Intent(Intent.ACTION_VIEW, bare))!!.dataString)
        // Six events, two per tap: 7 and 7, 9 and 9, 0 and 0.
        assertEquals(listOf(0L, 0L, 7L, 7L, 9L, 9L), queued(6).map { it.second }.sorted())
    }
}
