package com.pelrotia.util

import android.content.Context
import android.os.Build
import com.pelrotia.BuildConfig
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Last-resort crash capture. Catches everything that reaches the UncaughtExceptionHandler seam,
 * writes the stack to one file, then delegates to the previous handler so the crash still
 * terminates the process as before (we observe, never swallow).
 */
object CrashHandler {

    /**
     * Chains in front of the previous default handler, capturing whatever kills the process to one
     * file before delegating. Observes the crash; never swallows it.
     */
    fun install(ctx: Context) {
        // The handler lives for the rest of the process, so it holds the application context
        // rather than whatever context the caller passed in.
        val app = ctx.applicationContext
        // Read before replacing it, so the crash can still be handed to the earlier handler
        // afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // The file write is wrapped in its own runCatching so a failure to capture can never
            // prevent the previous handler from running.
            runCatching {
                // One fixed path, so each crash overwrites the last and only the latest report
                // survives.
                val file = crashFile(app)
                file.parentFile?.mkdirs()
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
                // Written with the offset pattern so that the first pattern tried in incidentAtMs
                // reads it back.
                val time = SimpleDateFormat(TIME_WITH_ZONE, Locale.US).format(Date())
                val device = "${Build.MANUFACTURER} ${Build.MODEL}"
                val androidVer = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
                val abi = Build.SUPPORTED_ABIS.firstOrNull()

                file.writeText(
                    buildString {
                        appendLine("time:   $time")
                        appendLine("app:    ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE})")
                        appendLine("device: $device · $androidVer · $abi")
                        appendLine("thread: ${thread.name}")
                        appendLine()
                        append(trace)
                    },
                )
            }
            // Runs even when capturing failed, because the runCatching above absorbs that failure.
            previous?.uncaughtException(thread, error)
        }
    }

    /** The crash-capture file under the app's private files dir. */
    private fun crashFile(ctx: Context): File = File(File(ctx.filesDir, "crash"), "last.txt")

    /**
     * The previous crash's full report, or null when none was recorded / it can't be read.
     */
    fun pending(ctx: Context): String? {
        val f = crashFile(ctx)
        if (!f.isFile) return null
        // An unreadable file is reported as null, the same as no crash.
        return runCatching { f.readText() }.getOrNull()
    }

    /** The previous crash's report for the start-up check (see [com.pelrotia.pendingCrash]). */
    fun pendingCrashFor(ctx: Context): String? = com.pelrotia.pendingCrash(ctx)

    /** Whether an update was installed and its reboot is still pending ([com.pelrotia.hasPendingReboot]). */
    fun justUpdatedFor(ctx: Context): Boolean = com.pelrotia.hasPendingReboot(ctx)

    /** Clears the pending post-update reboot ([com.pelrotia.clearPendingReboot]). */
    fun clearJustUpdated(ctx: Context) = com.pelrotia.clearPendingReboot(ctx)

    /** Deletes the recorded crash. */
    fun clear(ctx: Context) {
        runCatching { crashFile(ctx).delete() }
    }

    // Format of the report's time header; the zone-less form is still accepted when reading.
    private const val TIME_WITH_ZONE = "yyyy-MM-dd HH:mm:ss Z"
    private const val TIME_WITHOUT_ZONE = "yyyy-MM-dd HH:mm:ss"

    /**
     * The moment this incident happened, from its `time:` header. Accepts the offset form and the
     * zone-less form. Locale-pinned and strictly parsed; null on anything unreadable, never throwing.
     */
    fun incidentAtMs(crash: String): Long? {
        val stamp = crash.lineSequence()
            .firstOrNull { it.startsWith("time:") }
            ?.removePrefix("time:")
            ?.trim()
            ?: return null
        // The offset form comes first. The zone-less pattern fails on an offset stamp because of
        // the index check below.
        for (pattern in listOf(TIME_WITH_ZONE, TIME_WITHOUT_ZONE)) {
            runCatching {
                val f = SimpleDateFormat(pattern, Locale.US)
                // With strict parsing, an out-of-range field such as month 13 is rejected instead
                // of rolling over into the next year.
                f.isLenient = false
                val pos = ParsePosition(0)
                val d = f.parse(stamp, pos)
                // If parsing stops early, the text left over (for example a trailing offset) makes
                // the stamp count as unreadable.
                if (d == null || pos.index != stamp.length) null else d.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * A short title for the report: the first line that looks like the exception
     * (contains "Exception" or "Error"), else the first line, trimmed and cut to 120 characters.
     */
    fun titleOf(crash: String): String {
        val exceptionLine = crash.lineSequence().firstOrNull { it.contains("Exception") || it.contains("Error") }
            ?: crash.lineSequence().firstOrNull().orEmpty()
        // The 120-character cut includes the 7-character prefix, so at most 113 characters of the
        // line remain.
        return "Crash: ${exceptionLine.trim()}".take(120)
    }
}
