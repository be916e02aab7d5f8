package com.pelrotia.log

import android.content.Context
import android.os.Build
import android.util.Log
import com.pelrotia.BuildConfig
import com.pelrotia.deploy.AaInfo
import com.pelrotia.deploy.Diagnostics
import com.pelrotia.deploy.Su
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Log source of the log page and of issue reports: the device logcat, read through the root
 * shell (an app can only read its own lines without root).
 */
object LogRepository {

    /** `logcat -v threadtime`: "07-13 14:22:31.456  1234  1240 I KM_Tag  : message". */
    private val THREADTIME =
        Regex("^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+)\\s+(\\d+)\\s+\\d+\\s+([VDIWEFA])\\s+(.*?)\\s*: (.*)$")

    fun hasRoot(): Boolean = Su.hasRoot()

    /** The live logcat buffer of this boot, oldest first; lines that don't parse are skipped. */
    suspend fun dump(): List<LogEntry> = withContext(Dispatchers.IO) {
        Su.exec("logcat -d -v threadtime").out.mapNotNull(::parse)
    }

    internal fun parse(line: String): LogEntry? {
        val m = THREADTIME.find(line) ?: return null
        val (time, pid, level, tag, message) = m.destructured
        return LogEntry(time, pid, levelOf(level[0]), tag, message, LogBoot.CURRENT)
    }

    private fun levelOf(c: Char): Int = when (c) {
        'V' -> Log.VERBOSE
        'D' -> Log.DEBUG
        'I' -> Log.INFO
        'W' -> Log.WARN
        'E' -> Log.ERROR
        else -> Log.ASSERT
    }

    /** Build identity, device and the root-side diagnostics, one `label: value` row per line. */
    fun diagnosticHeader(ctx: Context, incidentAtMs: Long? = null): String = buildString {
        appendLine("App: ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE})")
        appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine("Android Auto: ${AaInfo.androidAutoVersion(ctx) ?: "none"}")
        for ((k, v) in Diagnostics.collectDiagnostics(incidentAtMs)) appendLine("$k: $v")
    }.trimEnd()
}
