package com.galdania.dahabia

/**
 * Normalises Libyan phone numbers entered on the device.
 *
 * We accept the formats the user is likely to type and convert them to the
 * canonical local format `09XXXXXXXX` (Libyan mobile, 10 digits).
 */
object PhoneNormalizer {

    private val PUNCTUATION = Regex("""[\s\-().]""")
    /**
     * Only prefixes 091 to 095 are accepted, with exactly 10 digits in total.
     */
    private val VALID = Regex("""^09[1-5]\d{7}$""")

    /**
     * @return canonical `09XXXXXXXX` form, or null when the input is not a
     * valid Libyan mobile number.
     */
    fun normalize(raw: String?): String? {
        if (raw == null) return null
        // Separators are stripped before the prefix check, e.g. "+218 91-234-5678" becomes
        // "+218912345678" and then "0912345678".
        var s = raw.replace(PUNCTUATION, "")
        if (s.isEmpty()) return null

        s = when {
            s.startsWith("+218") -> "0" + s.substring(4)
            s.startsWith("00218") -> "0" + s.substring(5)
            else -> s
        }

        return if (VALID.matches(s)) s else null
    }

    /** Mask a normalised number for display: `09*****XY`. */
    fun mask(normalized: String): String {
        // Strings shorter than 4 characters are returned without a mask.
        if (normalized.length < 4) return normalized
        val head = normalized.substring(0, 2)
        val tail = normalized.substring(normalized.length - 2)
        return "$head*****$tail"
    }
}
