/*
 * Reports whether the device's active network has internet capability.
 */
package com.galdania.dahabia

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Connectivity check used before network work. */
object Net {

    /** True when the active network reports internet capability; any failure counts as offline. */
    fun isOnline(context: Context): Boolean = runCatching {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        // With no active network the capabilities are null, and == true turns that into false.
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)
}
