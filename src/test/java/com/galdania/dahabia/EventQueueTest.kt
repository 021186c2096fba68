/*
 * Exercises EventQueue through its JSON-lines file in noBackupFilesDir: batching on flush, the
 * retry back-off after a failure, and the 200-event cap. Tests seed events by writing the file
 * directly and read it back to see what stayed. idleUntil waits for the queue's background work to
 * finish.
 */
package com.galdania.dahabia

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidHost
import stubs.AndroidHost.idleUntil
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val queueFile get() = File(app.noBackupFilesDir, "pending_events.jsonl")

    /**
     * JSONObject.put with a null value drops the key, so type = null writes a line with no "type".
     */
    private fun line(id: String, type: String? = EventQueue.TYPE_APP_OPEN) =
        JSONObject().put("event_id", id).put("type", type).put("ts", Iso8601.now()).toString() + "\n"

    @Test
    fun flushSendsFourBatchesAndRemovesOnlyAcceptedIds() {
        val server = StubApiServer()
        try {
            // The server refuses the typeless event; it rides along in every batch of 50.
            queueFile.writeText(line("no-type", type = null) + (1..196).joinToString("") { line("e$it") })
            // Without this, Robolectric's network has no internet capability.
            AndroidHost.connect(app)
            FirstRun.ensureReady(app)
            assertEquals(196, server.installations.getValue(Prefs.installId(app)!!).events.size)
            // Only ids the server accepted leave the file, so just the refused one stays.
            assertEquals(listOf("no-type"), queueFile.readLines().map { JSONObject(it).getString("event_id") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun failedFlushKeepsTheEventsAndClimbsTheBackoffLadder() {
        // Registers, then stops the server, so every later flush fails.
        StubApiServer().apply { FirstRun.ensureReady(app) }.stop()
        AndroidHost.connect(app)
        EventQueue.enqueue(app, EventQueue.TYPE_APP_OPEN)
        // The failure count is stored before the time of the next try.
        assertTrue(idleUntil { Prefs.nextFlushAt(app) > 0L })
        assertEquals(1, Prefs.flushFailures(app))
        // After the first failure the next try waits about 60 s.
        assertEquals(60_000.0, (Prefs.nextFlushAt(app) - System.currentTimeMillis()).toDouble(), 5_000.0)
        assertEquals(1, EventQueue.pendingCount(app))
        // Within the wait nothing is tried.
        assertFalse(EventQueue.flushSync(app))
        assertEquals(1, Prefs.flushFailures(app))

        // Clearing the wait lets the next flushSync try at once.
        Prefs.setNextFlushAt(app, 0L)
        assertTrue(idleUntil { EventQueue.flushSync(app); Prefs.flushFailures(app) == 2 })
        // After the second failure the wait grows to about 5 minutes.
        assertEquals(5 * 60_000.0, (Prefs.nextFlushAt(app) - System.currentTimeMillis()).toDouble(), 5_000.0)
    }

    @Test
    fun keepsThe200NewestEvents() {
        queueFile.writeText((1..200).joinToString("") { line("old-$it") })
        // 200 old lines plus this one make 201, so the oldest, old-1, is dropped.
        EventQueue.enqueue(app, EventQueue.TYPE_APP_OPEN, campaignId = 7L)
        assertTrue(idleUntil { queueFile.readText().contains("\"campaign_id\":7") })
        // pendingCount waits for the worker to finish trimming the file.
        assertEquals(200, EventQueue.pendingCount(app))
        val ids = queueFile.readLines().map { JSONObject(it).getString("event_id") }
        assertEquals("old-2", ids.first())
    }
}
