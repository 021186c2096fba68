package com.galdania.dahabia

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

/**
 * Initializes:
 * - default notification channel
 * - FCM (if configured at build time)
 * - foreground tracker (used by FCM service to suppress while the app is open)
 *
 * An `app_open` event is queued whenever the app comes to the foreground.
 */
class GaldaniaApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Channel (safe always)
        try { Notifications.ensureChannel(this) } catch (t: Throwable) { Log.w(TAG, "channel init failed", t) }

        if (FcmBridge.isConfigured) {
            FcmBridge.ensureInitialized(this)
        } else {
            Log.i(TAG, "FCM not configured — notifications unavailable mode")
        }

        // RedirectActivity is excluded from counting, so it can neither raise an app_open event
        // nor end the foreground state.
        registerActivityLifecycleCallbacks(ForegroundTracker())
    }

    /** Called by ForegroundTracker when the app enters the foreground; enqueues an app_open event. */
    private fun onAppOpened() {
        // Enqueue failures are logged and swallowed so they never propagate out of the lifecycle
        // callback.
        try { EventQueue.enqueue(applicationContext, EventQueue.TYPE_APP_OPEN) } catch (t: Throwable) { Log.w(TAG, "app_open enqueue failed", t) }
    }

    private inner class ForegroundTracker : ActivityLifecycleCallbacks {
        private var startedActivities = 0

        override fun onActivityStarted(activity: Activity) {
            if (activity is RedirectActivity) return
            startedActivities += 1
            // Only the 0 to 1 transition counts. Moving from A to B starts B (count 2) before A
            // stops (count 1), so no second event fires.
            val becameForeground = startedActivities == 1 && !isForeground
            if (becameForeground) {
                isForeground = true
                this@GaldaniaApp.onAppOpened()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity is RedirectActivity) return
            // Clamped so an unmatched stop cannot push the count negative and hide the next
            // foreground transition.
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            // An activity recreated for a configuration change (rotation) starts again at once, so
            // the app stays in the foreground and no second app_open is queued.
            if (startedActivities == 0 && !activity.isChangingConfigurations) {
                isForeground = false
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private const val TAG = "GaldaniaApp"
        /**
         * Volatile because the messaging service reads this off the main thread.
         */
        @Volatile private var isForeground: Boolean = false
        fun isForeground(): Boolean = isForeground
    }
}
