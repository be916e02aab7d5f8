/*
 * Checks CrashHandler in one pass. It is installed over a recording default handler and handed an
 * exception, then the stored crash report is read back with pendingCrashFor, titleOf and
 * incidentAtMs before clear removes it. A finally block restores the JVM's original default
 * handler.
 */
package com.pelrotia.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Crash capture as MainActivity reads it. */
@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun capturedCrashIsPendingUntilClearedAndStillReachesThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var delegated: Throwable? = null
        // The recording handler is set before install, so delegated shows whether CrashHandler
        // passes the crash on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> delegated = e }
        try {
            CrashHandler.install(ctx)
            val boom = IllegalStateException("boom")
            // Rounded down to whole seconds, so a stored time of second precision still passes:
            // 12,345,678 ms becomes 12,345,000.
            val before = System.currentTimeMillis() / 1000 * 1000
            // Calls the handler that install left in place directly, on this thread, instead of
            // throwing.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, delegated)
            val crash = CrashHandler.pendingCrashFor(ctx)!!
            // The report carries the package, version name, version code and build type on its app
            // line.
            assertTrue(crash.contains("app:    com.pelrotia.auto 1.7.0 (1705, release)"))
            assertEquals("Crash: java.lang.IllegalStateException: boom", CrashHandler.titleOf(crash))
            val at = CrashHandler.incidentAtMs(crash)!!
            assertTrue(at in before..System.currentTimeMillis())
            CrashHandler.clear(ctx)
            assertNull(CrashHandler.pendingCrashFor(ctx))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
