// The README's start: runs the app the way Android does, under Robolectric (its host here), against
// the stand-in server, and prints what happened. Not part of the test run: surefire runs it only
// when asked for by name (-Dtest=StartApp).
package stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdania.dahabia.Prefs
import com.galdania.dahabia.R
import com.galdania.dahabia.SplashActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StubApiServer()
        try {
            val main = AndroidHost.launch(RuntimeEnvironment.getApplication())
            val offline = main.intent.getBooleanExtra(SplashActivity.EXTRA_OFFLINE, false)
            // The status call fills the company name when it answers.
            AndroidHost.idleUntil { offline || main.findViewById<TextView>(R.id.tvCompanyName).text.isNotEmpty() }
            val installId = Prefs.installId(main)
            println(if (offline) "offline" else "registered")
            println("install id: $installId")
            println("main screen: ${texts(main.window.decorView).joinToString(" | ")}")
            val held = server.installations[installId]
            println("stub holds: token=${held?.fcmToken}, permission=${held?.notificationPermission}, " +
                "events=${held?.events?.values?.map { it.optString("type") }}")
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.ifEmpty { null })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
