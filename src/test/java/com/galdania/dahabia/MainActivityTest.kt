/*
 * Drives MainActivity against a StubApiServer, with the installation registered in @Before, and
 * reads the server's record through held. It covers saving and deleting the phone, the company
 * refresh from the status call, error text for refused and rate-limited calls, and the one-time
 * permission request. Clicks run their network call on a background thread. Each check therefore
 * waits with idleUntil, which also runs the main-thread callback that updates Prefs and the views.
 */
package com.galdania.dahabia

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidHost.idleUntil
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val server = StubApiServer()
    /**
     * Looked up again on each read, by the id stored in Prefs.
     */
    private val held get() = server.installations.getValue(Prefs.installId(app)!!)

    @Before
    fun register() {
        FirstRun.ensureReady(app)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * setup takes the activity through create, start and resume, so its status call and permission
     * request have already started.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun savesAValidNumberAsAMaskAndDeletesIt() {
        val main = open()
        val input = main.findViewById<EditText>(R.id.etPhone)
        // A 096 prefix is rejected, so the field shows an error and nothing reaches the server.
        input.setText("0961234567")
        main.findViewById<View>(R.id.btnSavePhone).performClick()
        assertNotNull(input.error)
        assertNull(held.phone)

        // The international form, with spaces and dashes, is accepted.
        input.setText("+218 91-234-5678")
        main.findViewById<View>(R.id.btnSavePhone).performClick()
        assertTrue(idleUntil { Prefs.hasPhone(app) })
        // The server holds the full number, while the device holds only the mask.
        assertEquals("0912345678", held.phone)
        assertEquals("09*****78", Prefs.maskedPhone(app))
        assertTrue(main.text(R.id.tvPhone).contains("09*****78"))

        // Delete clears the number on the server, then locally, and the input shows again.
        main.findViewById<View>(R.id.btnDeletePhone).performClick()
        assertTrue(idleUntil { !Prefs.hasPhone(app) })
        assertNull(held.phone)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.etPhone).visibility)
    }

    @Test
    fun statusFillsTheCompanyAndItsButtonOpensThePage() {
        val main = open()
        // Waits for the status callback to repaint with the server's company.
        assertTrue(idleUntil { main.text(R.id.tvCompanyName) == server.companyDisplayName })
        assertEquals(server.companyFullName, main.text(R.id.tvCompanyFullName))
        assertEquals(server.facebookUrl, Prefs.facebookUrl(app))

        main.findViewById<View>(R.id.btnFacebook).performClick()
        // The intent that the button's click started.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(server.facebookUrl, started.dataString)
    }

    @Test
    fun aFailedCallShowsTheServersMessageOrTheWait() {
        // The stored key no longer matches, so every call is refused with the server's message.
        Prefs.setCredentials(app, Prefs.installId(app)!!, "wrong-key")
        val main = open()
        // This text comes from the status call made in onCreate.
        assertTrue(idleUntil { main.text(R.id.tvMessage) == "Installation id and key do not match" })

        // Retry-After 30 makes the save rate-limited, and the message names the 30 seconds.
        server.retryAfter = "30"
        main.findViewById<EditText>(R.id.etPhone).setText("0912345678")
        main.findViewById<View>(R.id.btnSavePhone).performClick()
        assertTrue(idleUntil { main.text(R.id.tvMessage) == main.getString(R.string.error_rate_limited, 30L) })
    }

    @Test
    fun asksForThePermissionOnceAndPushesTheAnswer() {
        // With notifications off, the activity asks for the permission.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = open()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertTrue(Prefs.notificationPermissionRequested(app))

        @Suppress("DEPRECATION")
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(idleUntil { held.notificationPermission == "granted" })
        assertEquals("granted", Prefs.notificationPermission(app))

        // A second activity asks nothing, because the flag stays in Prefs.
        assertNull(shadowOf(open()).lastRequestedPermission)
    }
}
