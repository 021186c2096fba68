/*
 * Checks when an ApiClient.ApiResponse counts as a success and how a rate-limited answer's
 * Retry-After becomes a cool-down stored in Prefs. StubApiServer acts as the backend.
 * coolDownMillis measures how far the stored deadline lies ahead of now.
 */
package com.galdania.dahabia

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun coolDownMillis() = (Prefs.rateLimitedUntil(app) - System.currentTimeMillis()).toDouble()

    @Test
    fun successNeedsA2xxAndOkTrue() {
        // Success needs both a 2xx status and "ok": true; 201 qualifies, while a missing ok or a
        // 500 does not.
        assertTrue(ApiClient.ApiResponse(201, JSONObject("""{"ok":true}""")).isSuccess)
        assertFalse(ApiClient.ApiResponse(200, JSONObject("""{"ok":false}""")).isSuccess)
        assertFalse(ApiClient.ApiResponse(200, JSONObject("{}")).isSuccess)
        assertFalse(ApiClient.ApiResponse(500, JSONObject("""{"ok":true}""")).isSuccess)
    }

    @Test
    fun rateLimitStoresACoolDownThatLaterCallsHonourWithoutTraffic() {
        val server = StubApiServer()
        FirstRun.ensureReady(app)
        server.retryAfter = "120"
        // Retry-After "120" gives retryAfterSeconds 120 and a cool-down of about 120 000 ms.
        val first = ApiSync.fetchStatus(app)
        assertTrue(first.isRateLimited)
        assertEquals(120L, first.retryAfterSeconds)
        assertEquals(120_000.0, coolDownMillis(), 2_000.0)

        // With no server, a call that went out would end in a transport error.
        server.stop()
        val later = ApiSync.fetchStatus(app)
        assertTrue(later.isRateLimited)
        assertNull(later.transportError)
        // The seconds left count down from the stored deadline, so a second or two later the
        // answer falls in 118..120.
        assertTrue(later.retryAfterSeconds in 118L..120L)
    }

    @Test
    fun retryAfterAsAnHttpDateAndSixtySecondsWithoutAUsableOne() {
        val server = StubApiServer()
        try {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
            // An HTTP date 90 s ahead is read as 88..90 seconds.
            server.retryAfter = format.format(Date(System.currentTimeMillis() + 90_000L))
            assertTrue(ApiSync.register(app).retryAfterSeconds in 88L..90L)

            // The cool-down is cleared; otherwise the next register would be answered from it
            // without reaching the server.
            Prefs.setRateLimitedUntil(app, 0L)
            server.retryAfter = "soon"
            // An unusable value such as "soon" reports 0 seconds, yet still stores a 60 s
            // cool-down.
            assertEquals(0L, ApiSync.register(app).retryAfterSeconds)
            assertEquals(60_000.0, coolDownMillis(), 2_000.0)
        } finally {
            server.stop()
        }
    }
}
