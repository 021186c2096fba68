package com.galdania.dahabia

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable local event queue.
 *
 * Every event is appended as one JSON line to a private, backup-disabled
 * file. Events are flushed in batches keyed by their `event_id`. Callers
 * invoke [enqueue] and carry on; appending and flushing happen on a daemon
 * worker.
 *
 * File format: append-only JSONL at
 *   <noBackupFilesDir>/pending_events.jsonl     (filesDir when unavailable)
 *
 * Retention is bounded: only the [MAX_PENDING] newest events are kept.
 */
object EventQueue {

    private const val TAG = "YmEventQueue"
    private const val FILE_NAME = "pending_events.jsonl"

    /** Events sent per ingest call. */
    private const val BATCH_SIZE = 50
    /** Bounded retention. */
    private const val MAX_PENDING = 200

    const val TYPE_APP_OPEN = "app_open"
    const val TYPE_NOTIFICATION_OPEN = "notification_open"
    const val TYPE_LINK_OPEN_ATTEMPT = "link_open_attempt"

    /** Backoff ladder (ms) for delivery failures: 1m, 5m, 30m, 2h, 6h. */
    private val BACKOFF_MS = longArrayOf(
        60_000L,
        5 * 60_000L,
        30 * 60_000L,
        2 * 60 * 60_000L,
        6 * 60 * 60_000L,
    )

    /** Maximum batches drained per flush call — bounds worst-case work. */
    private const val MAX_BATCHES_PER_FLUSH = 4

    /**
     * Guards against overlapping flushes: while one flush runs, every other flushInternal call
     * returns false at once rather than waiting.
     */
    private val flushing = AtomicBoolean(false)
    /**
     * Held only around file reads and rewrites, never across the network call, so an append can
     * land between reading a batch and removing its accepted ids.
     */
    private val fileLock = Any()

    private fun file(context: Context): File {
        // getNoBackupFilesDir can return null; filesDir keeps the queue working in that case.
        val base = ContextCompat.getNoBackupFilesDir(context) ?: context.filesDir
        return File(base, FILE_NAME)
    }

    private fun startWorker(block: () -> Unit) {
        Thread(
            {
                try {
                    block()
                } catch (t: Throwable) {
                    Log.w(TAG, "event worker failed", t)
                }
            },
            "ym-event-worker",
        ).apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
            start()
        }
    }

    // ---------------------------------------------------------------------
    // Enqueue
    // ---------------------------------------------------------------------

    /**
     * Appends the event on a background worker and then attempts a flush
     * on that same worker. Returns immediately.
     */
    fun enqueue(context: Context, type: String, campaignId: Long? = null) {
        val app = context.applicationContext
        // The line is built on the caller's thread, so ts is the enqueue time, not the time the
        // worker gets to run.
        val line = buildEventLine(type, campaignId)
        startWorker {
            appendLine(app, line)
            flushInternal(app)
        }
    }

    private fun buildEventLine(type: String, campaignId: Long?): String {
        val event = JSONObject()
        event.put("event_id", UUID.randomUUID().toString())   // client idempotency key
        event.put("type", type)
        event.put("ts", Iso8601.now())
        // A campaign id of zero or below is left out of the event.
        if (campaignId != null && campaignId > 0) {
            event.put("campaign_id", campaignId)
        }
        // The trailing newline makes each append exactly one JSONL record.
        return "$event\n"
    }

    private fun appendLine(app: Context, line: String) = synchronized(fileLock) {
        runCatching {
            val f = file(app)
            f.parentFile?.mkdirs()
            f.appendText(line)
            // The file is capped after every append, oldest lines first. With 201 lines, only the
            // first line is removed.
            trimToCap(f)
        }.onFailure { Log.w(TAG, "enqueue failed", it) }
    }

    private fun trimToCap(f: File) {
        val lines = readLines(f)
        if (lines.size > MAX_PENDING) {
            writeLines(f, lines.subList(lines.size - MAX_PENDING, lines.size))
        }
    }

    /**
     * Blank lines are not counted. A read error yields an empty list, so a failed read looks like
     * an empty queue.
     */
    private fun readLines(f: File): List<String> =
        if (!f.exists()) emptyList()
        else runCatching { f.readLines().map { it.trim() }.filter { it.isNotEmpty() } }
            .getOrDefault(emptyList())

    private fun writeLines(f: File, lines: List<String>) {
        f.parentFile?.mkdirs()
        f.writeText(buildString { lines.forEach { append(it).append('\n') } })
    }

    fun pendingCount(context: Context): Int = synchronized(fileLock) {
        readLines(file(context.applicationContext)).size
    }

    // ---------------------------------------------------------------------
    // Flush
    // ---------------------------------------------------------------------

    /**
     * Flush in the background (no network on the caller's thread).
     * Returns immediately; flushing proceeds on a daemon worker.
     */
    fun flushAsync(context: Context) {
        val app = context.applicationContext
        // This check can race. The compareAndSet in flushInternal is the real guard.
        if (flushing.get()) return          // fast path: a worker is already draining
        startWorker { flushInternal(app) }
    }

    /**
     * Synchronous flush. Caller must be off the main thread.
     *
     * @return true when the queue drained completely.
     */
    fun flushSync(context: Context): Boolean =
        flushInternal(context.applicationContext)

    private fun flushInternal(app: Context): Boolean {
        // False here also covers "another worker is flushing", not only "queue not drained".
        if (!flushing.compareAndSet(false, true)) return false
        return try {
            flushLocked(app)
        } catch (t: Throwable) {
            Log.w(TAG, "flush crashed", t)
            false
        } finally {
            flushing.set(false)
        }
    }

    private fun flushLocked(app: Context): Boolean {
        val installId = Prefs.installId(app) ?: return false   // nothing registered yet
        if (installId.isEmpty()) return false
        if (!Prefs.isRegistered(app)) return false
        if (!Net.isOnline(app)) return false
        if (Prefs.isRateLimited(app)) return false
        val now = System.currentTimeMillis()
        // nextFlushAt is reset to 0 after a success, so this wait applies only after a failure.
        if (now < Prefs.nextFlushAt(app)) return false         // 1m/5m/30m/2h/6h backoff

        var batchesSent = 0
        while (batchesSent < MAX_BATCHES_PER_FLUSH) {
            // The file is re-read each round because removeByIds has rewritten it and new appends
            // may have arrived.
            val batch = synchronized(fileLock) { readLines(file(app)).take(BATCH_SIZE) }
            if (batch.isEmpty()) break
            // A batch with nothing sendable still counts toward MAX_BATCHES_PER_FLUSH.
            batchesSent++

            val events = JSONArray()
            val sentIds = ArrayList<String>(batch.size)
            for (line in batch) {
                // Unparseable lines and lines without an event_id are not sent.
                val ev = runCatching { JSONObject(line) }.getOrNull() ?: continue
                val eid = ev.optString("event_id", "")
                if (eid.isEmpty()) continue
                sentIds.add(eid)
                events.put(ev)
            }
            if (events.length() == 0) {
                // Nothing sendable in this batch: drop it so it cannot wedge the queue.
                synchronized(fileLock) {
                    val f = file(app)
                    // Drops lines by position: the first batch.size lines of the file.
                    writeLines(f, readLines(f).drop(batch.size))
                }
                continue
            }

            val body = JSONObject().put("events", events)
            val res = ApiClient.call(app, "POST", "/installations/$installId/events", body)
            if (!res.isSuccess) {
                scheduleBackoff(app)
                // Nothing is removed on failure. The same lines, with the same event_id values,
                // are sent again after the backoff.
                return false                        // hard failure → backoff ladder
            }
            // Delete only events the server confirmed accepted; fall back to
            // the ids we sent when the reply omits accepted_ids.
            removeByIds(app, resolveAcceptedIds(res.json, sentIds).toSet())
            // One success resets the ladder to its first step.
            Prefs.setFlushFailures(app, 0)
            Prefs.setNextFlushAt(app, 0)
            val remaining = synchronized(fileLock) { readLines(file(app)) }
            if (remaining.isEmpty()) return true
        }
        // Reached after MAX_BATCHES_PER_FLUSH rounds, that is up to 4 × 50 = 200 events.
        return pendingCount(app) == 0
    }

    /** IDs the server confirmed; fall back to the ids we sent when it omits the field. */
    private fun resolveAcceptedIds(json: JSONObject?, sentIds: List<String>): List<String> {
        val arr = json?.optJSONArray("accepted_ids")
        if (arr != null) {
            val ids = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                val id = arr.optString(i, null)
                if (!id.isNullOrEmpty()) ids.add(id)
            }
            // An accepted_ids array that is empty, or holds only empty strings, counts as absent.
            // All sent ids are then treated as accepted.
            if (ids.isNotEmpty()) return ids
        }
        return sentIds
    }

    /** Rewrites the file keeping only lines with an event_id that is not in [ids]. */
    private fun removeByIds(context: Context, ids: Set<String>) {
        if (ids.isEmpty()) return
        synchronized(fileLock) {
            runCatching {
                val f = file(context)
                val kept = ArrayList<String>()
                for (line in readLines(f)) {
                    val eid = runCatching { JSONObject(line).optString("event_id", "") }.getOrNull() ?: ""
                    // Lines that cannot be parsed, or that have no event_id, are dropped here as
                    // well, not only the matched ids.
                    if (eid.isNotEmpty() && !ids.contains(eid)) kept.add(line)
                }
                writeLines(f, kept)
            }.onFailure { Log.w(TAG, "remove accepted events failed", it) }
        }
    }

    private fun scheduleBackoff(context: Context) {
        // coerceAtLeast keeps the count at 1 or more, even if the stored value is negative.
        val failures = (Prefs.flushFailures(context) + 1).coerceAtLeast(1)
        Prefs.setFlushFailures(context, failures)
        // Failure 1 waits 60 000 ms and failure 3 waits 30 min. Failure 5 and every later one stay
        // at 6 h.
        val idx = (failures - 1).coerceIn(0, BACKOFF_MS.size - 1)
        Prefs.setNextFlushAt(context, System.currentTimeMillis() + BACKOFF_MS[idx])
        Log.i(TAG, "flush failed ($failures); next attempt in ${BACKOFF_MS[idx]}ms")
    }
}
