package com.galdania.dahabia

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID

/**
 * Stable per-app-installation identifier persisted in no-backup internal storage.
 *
 *  - created client-side on first launch;
 *  - kept in the no-backup files directory (falling back to the regular files directory) so it
 *    is not carried over by cloud backup.
 *
 * A server-supplied id can overwrite the local value.
 */
object InstallStore {
    private const val TAG = "YmInstallStore"
    private const val FILE_NAME = "install_id"

    /**
     * The value is trimmed before matching, so a trailing newline in the file still passes.
     * Anything else that does not match is treated as absent.
     */
    private val UUID_REGEX =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    private fun dir(context: Context): File =
        ContextCompat.getNoBackupFilesDir(context) ?: context.filesDir

    private fun file(context: Context): File = File(dir(context), FILE_NAME)

    /** Returns the existing install id, or mints + persists a fresh UUID on first launch. */
    @Synchronized
    fun ensureInstallId(context: Context): String {
        val f = file(context)
        try {
            if (f.exists()) {
                val existing = f.readText().trim()
                // Unreadable or non-UUID content, including an empty file, falls through and is
                // replaced by a freshly minted id.
                if (UUID_REGEX.matches(existing)) return existing
            }
        } catch (e: Throwable) {
            Log.w(TAG, "read install id failed", e)
        }
        val minted = UUID.randomUUID().toString()
        try {
            // The directory may not exist yet. A failed write is only logged, and the minted id is
            // still returned for this call.
            f.parentFile?.mkdirs()
            f.writeText(minted)
        } catch (e: Throwable) {
            Log.w(TAG, "write install id failed", e)
        }
        return minted
    }

    /**
     * Overwrite the locally-persisted id with the server-supplied value. No-op for malformed ids.
     */
    @Synchronized
    fun persistServerInstallId(context: Context, installId: String) {
        // Rejecting malformed ids keeps the file holding only UUID-shaped text, which
        // ensureInstallId requires before reusing it.
        if (!UUID_REGEX.matches(installId)) return
        try {
            val f = file(context)
            f.parentFile?.mkdirs()
            f.writeText(installId)
        } catch (e: Throwable) {
            Log.w(TAG, "persist server install id failed", e)
        }
    }
}
