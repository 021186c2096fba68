package com.galdania.dahabia

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import java.net.URI
import java.util.Locale

/**
 * Opens server-supplied links safely.
 *
 * Security: only `https` URLs with a non-blank host are ever opened — no
 * `javascript:` / `data:` / intent-scheme navigation. Facebook-family hosts are offered to the
 * Facebook apps first; everything else defers to Android's default handler.
 */
object LinkOpener {
    private const val TAG = "YmLinkOpener"

    private val FACEBOOK_PACKAGES = listOf("com.facebook.katana", "com.facebook.lite")

    /** True only when [url] is an HTTPS URL with a host (the only schemes ever opened). */
    fun isSafeHttps(url: String?): Boolean {
        // Null, empty and whitespace-only input is rejected. Validation runs on the trimmed
        // string.
        val candidate = url?.trim() ?: return false
        if (candidate.isEmpty()) return false
        // Reject control characters before parsing.
        if (candidate.any { it.code < 0x20 || it.code == 0x7F }) return false
        return try {
            val uri = URI(candidate)
            "https".equals(uri.scheme, ignoreCase = true) &&
                !uri.host.isNullOrBlank()
        } catch (_: Throwable) {
            false
        }
    }

    private fun isFacebookHost(host: String?): Boolean {
        val h = host?.lowercase(Locale.ROOT)?.trim() ?: return false
        val facebookHosts =
            listOf("facebook.com", "fb.me", "fb.watch", "m.me", "instagram.com")
        // The suffix check needs a dot boundary: "m.facebook.com" matches, but "notfacebook.com"
        // does not.
        return facebookHosts.any { h == it || h.endsWith(".$it") }
    }

    /**
     * Open [url] in a Facebook app when its host is Facebook-family, otherwise the default
     * handler. Returns false when the URL is unsafe or unresolvable.
     */
    fun open(context: Context, url: String?): Boolean {
        if (!isSafeHttps(url)) {
            Log.w(TAG, "rejected non-https url")
            return false
        }
        // The !! cannot fail, because isSafeHttps returned true. Trimming here parses the same
        // string that was validated.
        val uri = Uri.parse(url!!.trim())

        if (isFacebookHost(uri.host)) {
            val pm = context.packageManager
            for (pkg in FACEBOOK_PACKAGES) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Each package is checked before starting, so a missing app moves on to the next
                // one and then to the default handler.
                if (isResolvable(pm, intent) && start(context, intent)) return true
            }
            // Facebook app not installed/handling — fall through to the default handler.
        }

        // NEW_TASK is needed because the context may not be an Activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return start(context, intent)
    }

    private fun isResolvable(pm: PackageManager, intent: Intent): Boolean = try {
        pm.resolveActivity(intent, 0) != null
    } catch (_: Throwable) {
        false
    }

    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "no activity for ${intent.data}")
        false
    } catch (e: Throwable) {
        Log.w(TAG, "startActivity failed", e)
        false
    }
}
