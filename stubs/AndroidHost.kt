// Stand-in for the Android device that hosts the app: under Robolectric it does the system's part
// of a launch (start the launcher activity, run the main looper, start the activity it asks for)
// and no more. The README's start and the tests drive the app through it.
package stubs

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import com.galdania.dahabia.GaldaniaApp
import com.galdania.dahabia.MainActivity
import com.galdania.dahabia.R
import com.galdania.dahabia.SplashActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object AndroidHost {

    /**
     * Runs what is posted to the main looper, as background threads post it, until [done] holds.
     * The looper's clock does not move, so no delayed callback fires. False after [timeoutMs].
     */
    fun idleUntil(timeoutMs: Long = 10_000L, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Gives the active network internet, as a connected device has it (Robolectric's has none). */
    fun connect(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /**
     * Ends a foreground state that an earlier test left: Robolectric keeps static state between
     * tests, where Android would start a new process. A started and stopped activity does it.
     */
    fun toBackground() {
        if (GaldaniaApp.isForeground()) Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
    }

    /** Launches SplashActivity as the launcher does, and then the MainActivity that it starts. */
    fun launch(context: Context): MainActivity {
        // Every launch here has internet, unlike on a real device; offline launches come only from
        // an unreachable server.
        connect(context)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash hides its progress bar when the bootstrap is over; its launch is delayed.
        check(idleUntil(20_000L) { splash.findViewById<View>(R.id.progressInit).visibility == View.GONE })
        // Moves the looper clock one fixed second, where a device clock keeps running; a longer
        // splash delay would start nothing here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = checkNotNull(shadowOf(splash).nextStartedActivity) { "SplashActivity started nothing" }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }
}
