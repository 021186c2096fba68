/*
 * Checks three helpers in isolation: phone normalization and masking, the https-only link test,
 * and how InstallStore keeps its install_id file.
 */
package com.galdania.dahabia

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun phoneNormalizerAcceptsLocalAndInternationalFormsOf091To095() {
        // Local, + and 00 forms, with spaces, dashes, parentheses or dots, all come out as ten
        // digits starting 091 or 095.
        for (raw in listOf("0912345678", "+218 91-234-5678", "00218 (95) 123.4567")) {
            assertTrue(raw, PhoneNormalizer.normalize(raw)!!.matches(Regex("09[15]\\d{7}")))
        }
        // Rejected: a 090 or 096 prefix, nine or eleven digits, an international form without + or
        // 00, and a letter among the digits.
        for (raw in listOf(null, "", "0902345678", "0962345678", "091234567", "09123456789", "218912345678", "09123x5678")) {
            assertNull(raw, PhoneNormalizer.normalize(raw))
        }
        assertEquals("09*****78", PhoneNormalizer.mask("0912345678"))
    }

    @Test
    fun linkOpenerOpensOnlyHttpsWithAHost() {
        // Surrounding blanks and an upper-case scheme are accepted.
        assertTrue(LinkOpener.isSafeHttps(" HTTPS://example.com/a?b=c "))
        // Refused: blank, non-https schemes, no host, a space in the host and a control character.
        for (url in listOf(null, " ", "http://example.com", "javascript:alert(1)", "https:///path", "https://exa mple.com", "https://example.com/a\u0007b")) {
            assertFalse(url, LinkOpener.isSafeHttps(url))
        }
    }

    @Test
    fun installStoreMintsOnceReplacesABadFileAndRefusesMalformedServerIds() {
        val minted = InstallStore.ensureInstallId(app)
        assertEquals(minted, InstallStore.ensureInstallId(app))
        // A server id that is not a UUID is ignored, and the minted id stays.
        InstallStore.persistServerInstallId(app, "not-a-uuid")
        assertEquals(minted, InstallStore.ensureInstallId(app))

        // An unreadable file is replaced by a new id, which then stays stable.
        File(app.noBackupFilesDir, "install_id").writeText("garbage")
        val replaced = InstallStore.ensureInstallId(app)
        assertNotEquals(minted, replaced)
        assertEquals(replaced, InstallStore.ensureInstallId(app))
    }
}
