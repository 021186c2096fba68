/*
 * Feeds YmMessagingService new tokens and data messages, then checks what it stores, pushes and
 * posts. Posted notifications are read from Robolectric's NotificationManager shadow. @Before
 * leaves the app in the background, since an offer is not posted while an activity is in the
 * foreground.
 */
package com.galdania.dahabia

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import com.galdania.dahabia.fcm.YmMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidHost
import stubs.AndroidHost.idleUntil
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class MessagingTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(YmMessagingService::class.java)
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Builds a data-only message with the given id and key-value pairs.
     */
    private fun message(id: String, vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId(id).setData(mapOf(*data)).build()

    @Before
    fun leaveTheAppInTheBackground() = AndroidHost.toBackground()

    @Test
    fun newTokenIsStoredAndPushed() {
        val server = StubApiServer()
        try {
            FirstRun.ensureReady(app)
            service.onNewToken("token-1")
            // The token is stored at once, before any push.
            assertEquals("token-1", Prefs.fcmToken(app))
            // syncedToken changes only after the server accepted the token.
            assertTrue(idleUntil { Prefs.syncedToken(app) == "token-1" })
            assertEquals("token-1", server.installations.getValue(Prefs.installId(app)!!).fcmToken)

            // A refused push leaves the synced token as it was.
            Prefs.setCredentials(app, Prefs.installId(app)!!, "wrong-key")
            // A refused push returns false.
            assertFalse(ApiSync.pushToken(app, "token-2"))
            assertEquals("token-1", Prefs.syncedToken(app))
        } finally {
            server.stop()
        }
    }

    @Test
    fun offerIsShownInTheBackgroundOnceAndRoutedThroughRedirect() {
        // campaign_id arrives as the string "42".
        val offer = message("m1", "title" to "Gold sale", "body" to "20% off", "campaign_id" to "42", "offer_url" to "https://example.com/o")
        // A started activity puts the app in the foreground.
        val foreground = Robolectric.buildActivity(Activity::class.java).setup()
        service.onMessageReceived(offer)
        assertTrue(posted.isEmpty())

        foreground.pause().stop()
        service.onMessageReceived(offer)
        // The same message id delivered twice in the background posts one notification.
        service.onMessageReceived(offer)
        val shown = posted.single()
        assertEquals("Gold sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("20% off", shown.extras.getString(Notification.EXTRA_TEXT))
        // The tap opens RedirectActivity, not the link itself.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(RedirectActivity::class.java.name, tap.component?.className)
        // The string "42" arrives as a Long extra.
        assertEquals(42L, tap.getLongExtra(RedirectActivity.EXTRA_CAMPAIGN_ID, 0L))
        assertEquals("https://example.com/o", tap.getStringExtra(RedirectActivity.EXTRA_OFFER_URL))
    }

    @Test
    fun fallsBackForTitleAndBodyAndShowsNothingWithoutBodyOrLink() {
        // A title alone, with no body or link, posts nothing.
        service.onMessageReceived(message("m2", "title" to "Only a title"))
        assertTrue(posted.isEmpty())

        // "message" serves as the body and "link" as the link; a missing title falls back to the
        // default string.
        service.onMessageReceived(message("m3", "message" to "Body from message", "link" to "https://example.com/l"))
        val shown = posted.single()
        assertEquals(app.getString(R.string.notification_default_title), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body from message", shown.extras.getString(Notification.EXTRA_TEXT))
    }
}
