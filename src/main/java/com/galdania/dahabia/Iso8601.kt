/*
 * Formats instants as UTC ISO 8601 strings to whole seconds, building a fresh formatter for each
 * call.
 */
package com.galdania.dahabia

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** UTC second-precision ISO 8601 timestamps. */
object Iso8601 {
    private const val PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * SimpleDateFormat is not thread-safe, so each call gets its own instance.
     */
    private fun format(): SimpleDateFormat {
        val f = SimpleDateFormat(PATTERN, Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f
    }

    fun now(): String = format().format(Date())

    /**
     * For example, 0 gives 1970-01-01T00:00:00Z, and milliseconds are dropped.
     */
    fun at(epochMillis: Long): String = format().format(Date(epochMillis))
}
