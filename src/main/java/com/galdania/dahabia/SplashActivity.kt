package com.galdania.dahabia

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Initial launcher screen.
 *
 * Runs the first-run bootstrap off the main thread. A hard timeout
 * guarantees we never block the user — if the bootstrap is slow or fails,
 * we navigate to MainActivity in offline mode.
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        /** Hard timeout for the offline-tolerant bootstrap. */
        private const val INIT_TIMEOUT_MS = 5_000L
        /** Minimum splash display so it doesn't flash on fast networks. */
        private const val MIN_DISPLAY_MS = 900L
        const val EXTRA_OFFLINE = "ym_offline"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var startedAt: Long = 0L
    private val navigated = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        startedAt = SystemClock.elapsedRealtime()

        val progress: ProgressBar = findViewById(R.id.progressInit)
        val status: TextView = findViewById(R.id.tvSplashStatus)

        // 1) Background first-run bootstrap.
        Thread {
            // Any exception from the bootstrap counts as not fully ready, so the app opens
            // offline.
            val result = runCatching { FirstRun.ensureReady(applicationContext) }
                .getOrElse { FirstRun.Result(false, false, FcmBridge.isConfigured) }

            // The views are touched only on the main thread.
            mainHandler.post { proceed(progress, status, isOffline = !result.fullyReady) }
        }.apply { name = "ym-first-run"; isDaemon = true; start() }

        // 2) Hard timeout — never block the user.
        mainHandler.postDelayed({
            proceed(progress, status, isOffline = true)
        }, INIT_TIMEOUT_MS)
    }

    private fun proceed(progress: ProgressBar, statusText: TextView, isOffline: Boolean) {
        // compareAndSet makes proceed run only once; the later caller returns without doing
        // anything.
        if (!navigated.compareAndSet(false, true)) return
        progress.visibility = View.GONE
        if (isOffline) {
            statusText.setText(R.string.splash_offline)
        }

        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // The splash stays up for at least 900 ms. A bootstrap that finishes at 300 ms waits 600
        // ms more; one that finishes at 1200 ms launches at once.
        val remaining = (MIN_DISPLAY_MS - elapsed).coerceAtLeast(0L)
        mainHandler.postDelayed({ launchMain(isOffline) }, remaining)
    }

    private fun launchMain(isOffline: Boolean) {
        // The delayed launch can fire after the activity is finishing or destroyed. It is skipped
        // then, including when the bootstrap thread posts after onDestroy.
        if (isFinishing || isDestroyed) return
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra(EXTRA_OFFLINE, isOffline)
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Drops the pending timeout and launch callbacks, so neither runs after destruction.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
