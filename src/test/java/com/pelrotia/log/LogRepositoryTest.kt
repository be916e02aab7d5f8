/*
 * Turns threadtime logcat lines into LogEntry rows through LogRepository.parse. It also checks
 * that format() writes a row back out and that lines of any other shape give null.
 */
package com.pelrotia.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log collection: threadtime lines of the root logcat become [LogEntry] rows. */
@RunWith(RobolectricTestRunner::class)
class LogRepositoryTest {

    @Test
    fun threadtimeLinesParseAndOtherLinesAreSkipped() {
        // From a threadtime line, parse keeps the time, the pid as text, the level W as 5, and the
        // tag with trailing spaces removed. It splits only on the first colon after the tag, so
        // later colons stay in the message. format() drops the thread id.
        val e = LogRepository.parse("07-13 14:22:31.456  1234  1240 W KM_Broker: bridge armed: pid=5 a: b")!!
        assertEquals(LogEntry("07-13 14:22:31.456", "1234", 5, "KM_Broker", "bridge armed: pid=5 a: b"), e)
        assertEquals("07-13 14:22:31.456  1234 W KM_Broker: bridge armed: pid=5 a: b", e.format())
        // A fatal F line is expected to give levelChar 'A'.
        assertEquals('A', LogRepository.parse("07-13 14:22:31.456  1  1 F libc    : Fatal signal 11")!!.levelChar)
        // Logcat's buffer divider lines do not match the threadtime shape and give null.
        assertNull(LogRepository.parse("--------- beginning of main"))
    }
}
