/*
 * Shows the company details and phone number held in Prefs, lets the user save or delete that
 * number on the server, and asks once for the notification permission. onCreate binds the views
 * and sets the offline banner from the splash's extra. It then paints from Prefs and, when online,
 * asks the server for status and paints again. Every server call goes through callApi, which runs
 * the ApiSync call on a daemon thread and posts the answer back through mainHandler. Success
 * callbacks write Prefs first, then showCompany or showPhone read it back, so the views always
 * follow what Prefs holds.
 */
package com.galdania.dahabia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * Main screen: the company and its Facebook page, the optional phone number for offers, and the
 * one-time notification permission request.
 *
 * Network calls run on background threads; the views are touched only on the main thread.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code checked in onRequestPermissionsResult; answers carrying any other code go
         * only to super.
         */
        private const val REQUEST_NOTIFICATIONS = 1
    }

    /**
     * Bound to the main looper; callApi posts each answer here because views may only be changed
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var companyName: TextView
    private lateinit var companyFullName: TextView
    private lateinit var facebookButton: Button
    private lateinit var phoneInput: EditText
    private lateinit var savePhoneButton: Button
    private lateinit var phoneText: TextView
    private lateinit var deletePhoneButton: Button
    private lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        companyName = findViewById(R.id.tvCompanyName)
        companyFullName = findViewById(R.id.tvCompanyFullName)
        facebookButton = findViewById(R.id.btnFacebook)
        phoneInput = findViewById(R.id.etPhone)
        savePhoneButton = findViewById(R.id.btnSavePhone)
        phoneText = findViewById(R.id.tvPhone)
        deletePhoneButton = findViewById(R.id.btnDeletePhone)
        messageText = findViewById(R.id.tvMessage)

        // A missing extra counts as online.
        val offline = intent.getBooleanExtra(SplashActivity.EXTRA_OFFLINE, false)
        findViewById<TextView>(R.id.tvOffline).visibility = if (offline) View.VISIBLE else View.GONE

        facebookButton.setOnClickListener {
            // open returns false when no app could take the link; the toast then says so.
            if (!LinkOpener.open(this, Prefs.facebookUrl(this))) {
                Toast.makeText(applicationContext, R.string.error_no_app_for_link, Toast.LENGTH_SHORT).show()
            }
        }
        savePhoneButton.setOnClickListener { savePhone() }
        deletePhoneButton.setOnClickListener {
            // The server call runs first and the local phone is cleared only on success, so a
            // refused delete leaves the mask and the delete button showing.
            callApi(ApiSync::deletePhone) {
                Prefs.clearPhone(this)
                showPhone()
            }
        }

        // Painting from Prefs before any network call gives the screen content offline and while
        // the status call is pending.
        showCompany()
        showPhone()
        if (!offline) {
            // A missing or empty company field is stored as null. When the answer has no company
            // object, showCompany repaints the cached values unchanged.
            callApi(ApiSync::fetchStatus) { resp ->
                resp.json?.optJSONObject("company")?.let { company ->
                    Prefs.setCompany(
                        this,
                        company.optString("display_name").ifEmpty { null },
                        company.optString("full_name").ifEmpty { null },
                        company.optString("facebook_url").ifEmpty { null },
                    )
                }
                showCompany()
            }
        }
        // Runs on every onCreate; the Prefs flag checked inside keeps it to one request.
        requestNotificationPermissionOnce()
    }

    private fun savePhone() {
        // Returns null for any form it does not accept; for example, "+218 91-234-5678" becomes
        // "0912345678".
        val normalized = PhoneNormalizer.normalize(phoneInput.text.toString())
        if (normalized == null) {
            // Nothing is sent for a number that does not normalize.
            phoneInput.error = getString(R.string.error_phone_invalid)
            return
        }
        // The server receives the full normalized number captured here; the device keeps only the
        // mask, e.g. "09*****78" for "0912345678".
        callApi({ ApiSync.savePhone(it, normalized) }) {
            // Only the mask is kept on the device.
            Prefs.setPhone(this, PhoneNormalizer.mask(normalized))
            // Clearing the field and calling showPhone hides the input and save button and shows
            // the masked number with the delete button.
            phoneInput.text.clear()
            showPhone()
        }
    }

    private fun showCompany() {
        companyName.text = Prefs.companyDisplayName(this)
        val fullName = Prefs.companyFullName(this)
        companyFullName.text = fullName
        // The full name and the Facebook button are hidden when their stored value is null or
        // empty.
        companyFullName.visibility = if (fullName.isNullOrEmpty()) View.GONE else View.VISIBLE
        facebookButton.visibility = if (Prefs.facebookUrl(this).isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun showPhone() {
        // Two groups that never show together: the saved text with delete, or the input with save.
        val hasPhone = Prefs.hasPhone(this)
        phoneText.text = if (hasPhone) getString(R.string.phone_saved, Prefs.maskedPhone(this)) else null
        phoneText.visibility = if (hasPhone) View.VISIBLE else View.GONE
        deletePhoneButton.visibility = if (hasPhone) View.VISIBLE else View.GONE
        phoneInput.visibility = if (hasPhone) View.GONE else View.VISIBLE
        savePhoneButton.visibility = if (hasPhone) View.GONE else View.VISIBLE
    }

    /**
     * Runs [call] off the main thread, then on the main thread hands a successful response to
     * [onSuccess] or shows why it failed.
     */
    private fun callApi(call: (Context) -> ApiClient.ApiResponse, onSuccess: (ApiClient.ApiResponse) -> Unit) {
        // The call is handed the application context, not the activity.
        val app = applicationContext
        // A daemon thread, so it does not hold the process open; the permission push uses the same
        // name.
        thread(name = "ym-main-api", isDaemon = true) {
            val resp = call(app)
            mainHandler.post {
                // An answer that arrives after the activity is finishing or destroyed is dropped.
                // The onSuccess callback, with its Prefs writes, then never runs.
                if (isFinishing || isDestroyed) return@post
                if (resp.isSuccess) {
                    // Success clears any earlier error text.
                    messageText.text = null
                    onSuccess(resp)
                } else {
                    messageText.text = when {
                        // A rate-limited answer shows the seconds left to wait, e.g. 30 when the
                        // server sent Retry-After 30. Otherwise the server's own message is shown,
                        // or a generic one when there is none.
                        resp.isRateLimited -> getString(R.string.error_rate_limited, resp.retryAfterSeconds)
                        else -> resp.serverMessage ?: getString(R.string.error_generic)
                    }
                }
            }
        }
    }

    /** From Android 13, asks for POST_NOTIFICATIONS once when notifications are off. */
    private fun requestNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Nothing is asked when notifications can already be posted, or when a request was made
        // before.
        if (Notifications.canPost(this) || Prefs.notificationPermissionRequested(this)) return
        // The flag is stored before the request, so it is set even if no answer ever arrives.
        Prefs.setNotificationPermissionRequested(this)
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_NOTIFICATIONS) return
        // A cancelled request gives an empty result array, which counts as denied here.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        val app = applicationContext
        // The answer is pushed on a background thread; its result is ignored and no view changes.
        thread(name = "ym-main-api", isDaemon = true) { ApiSync.pushPermission(app, if (granted) "granted" else "denied") }
    }
}
