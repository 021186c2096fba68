/*
 * Launches the app through AndroidHost as the launcher would and checks the splash's online and
 * offline outcomes. It also checks that re-creating MainActivity queues no second app-open event.
 * Each test first ends any foreground state left by an earlier test.
 */
package com.galdania.dahabia

import android.app.NotificationManager
import android.view.View
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidHost
import stubs.AndroidHost.idleUntil
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startAsANewProcess() = AndroidHost.toBackground()

    @Test
    fun launchRegistersAndOpensMainOnline() {
        val server = StubApiServer()
        try {
            val main = AndroidHost.launch(app)
            // The default here is true, so false proves the splash set the extra explicitly.
            assertFalse(main.intent.getBooleanExtra(SplashActivity.EXTRA_OFFLINE, true))
            assertEquals(View.GONE, main.findViewById<View>(R.id.tvOffline).visibility)
            // GaldaniaApp: offers channel, Firebase from the manifest's registrars, app_open queued and flushed.
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notifications.CHANNEL_ID))
            assertTrue(FirebaseApp.getApps(app).isNotEmpty())
            assertNotNull(FirebaseMessaging.getInstance())
            // The server holds exactly one event for this installation, and it is an app open.
            val events = server.installations.getValue(Prefs.installId(app)!!).events.values
            assertEquals(listOf(EventQueue.TYPE_APP_OPEN), events.map { it.getString("type") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun launchWithoutServerOpensMainOffline() {
        // No server runs, so the bootstrap fails and the splash marks the launch offline.
        val main = AndroidHost.launch(app)
        // The default here is false, so true proves the extra was set.
        assertTrue(main.intent.getBooleanExtra(SplashActivity.EXTRA_OFFLINE, false))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvOffline).visibility)
        assertFalse(Prefs.isRegistered(app))
    }

    @Test
    fun rotationQueuesNoSecondAppOpen() {
        // MainActivity is built directly, without the splash.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(idleUntil { EventQueue.pendingCount(app) == 1 })
        main.recreate()
        // Waits one second; false means the count never reached 2 after recreate.
        assertFalse(idleUntil(1_000L) { EventQueue.pendingCount(app) == 2 })
    }
}
