/*
 * Checks FirstRun.ensureReady against a StubApiServer. Registration must happen once and store the
 * server's id and key. The notification permission must be pushed again when it changes. JUnit
 * builds a new instance per test, so each test gets its own server, stopped afterwards.
 */
package com.galdania.dahabia

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val server = StubApiServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun registersOnceAndPersistsTheServerId() {
        assertTrue(FirstRun.ensureReady(app).registered)
        val id = Prefs.installId(app)!!
        // Exactly one installation exists, under the id stored in Prefs.
        assertEquals(setOf(id), server.installations.keys)
        assertEquals(server.installations.getValue(id).key, Prefs.installKey(app))
        // InstallStore now returns the id the server assigned.
        assertEquals(id, InstallStore.ensureInstallId(app))

        // A second call reports registered and creates no second installation.
        assertTrue(FirstRun.ensureReady(app).registered)
        assertEquals(setOf(id), server.installations.keys)
    }

    @Test
    fun pushesThePermissionWhenItChanged() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        FirstRun.ensureReady(app)
        // held is the server's record itself, so later pushes show in it.
        val held = server.installations.getValue(Prefs.installId(app)!!)
        assertEquals("denied", held.notificationPermission)
        assertEquals("denied", Prefs.notificationPermission(app))

        notifications.setNotificationsEnabled(true)
        // No new registration happens; the changed setting alone pushes "granted".
        FirstRun.ensureReady(app)
        assertEquals("granted", held.notificationPermission)
        assertEquals("granted", Prefs.notificationPermission(app))
    }
}
