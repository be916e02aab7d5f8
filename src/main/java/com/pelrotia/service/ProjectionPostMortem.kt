/*
 * Logs why the most recent earlier :projection process of this package ended. It reads the
 * package's historical exit records from ActivityManager. It picks the first record whose process
 * name ends with the suffix and whose pid is not the caller's. It then writes one info line with
 * that record's wall-clock time, age, reason code and label, importance, memory and description.
 * When no record matches, it logs how many entries it scanned instead, and any failure becomes a
 * warning rather than an exception.
 */
package com.pelrotia.service

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Process
import com.pelrotia.coreapi.KmLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs why the previous :projection process exited, read from the system's historical
 * process exit records (getHistoricalProcessExitReasons, API 30+).
 */
object ProjectionPostMortem {

    private const val TAG = "KM_ProjectionExit"
    private const val SUFFIX = ":projection"
    /**
     * Passed as both pid and maxNum: zero asks for records of every process with no count limit.
     */
    private const val ALL_RECORDS = 0
    private val STAMP = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    fun logPreviousDeath(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mine = Process.myPid()
            // Filter on the process name and skip the current process instead of taking
            // the first entry.
            val entries = am.getHistoricalProcessExitReasons(ctx.packageName, ALL_RECORDS, ALL_RECORDS)
            // The framework returns records newest first, so this takes the latest matching exit.
            val recent = entries.firstOrNull { it.processName.endsWith(SUFFIX) && it.pid != mine }
            if (recent == null) {
                KmLog.i(
                    TAG,
                    "projection exit record: none for $SUFFIX among the " + entries.size +
                        " exit entries the framework still holds (either the first one since install, or evicted from the per-package ring shared with the main process)",
                )
                return
            }
            // Whole seconds since the exit, truncated by integer division; a 95500 ms gap logs
            // 95s.
            val ago = (System.currentTimeMillis() - recent.timestamp) / 1000
            // rss is reported in kilobytes, so dividing by 1024 logs whole megabytes, e.g. 307200
            // kB as 300MB.
            KmLog.i(
                TAG,
                "projection exit record: previous $SUFFIX (pid=${recent.pid}) died " +
                    "${STAMP.format(Date(recent.timestamp))} (${ago}s ago): " +
                    "reason=${recent.reason} ${reasonName(recent.reason)} " +
                    "importance=${recent.importance} rss=${recent.rss / 1024}MB " +
                    "description=${recent.description ?: "n/a"}",
            )
        } catch (t: Throwable) {
            // Catching Throwable keeps any error here, such as the method being absent below API
            // 30, from reaching the caller.
            KmLog.w(TAG, "reading the previous $SUFFIX exit reason failed", t)
        }
    }

    /**
     * Turns an exit reason code into a bracketed label for the log; codes without a branch get
     * (UNKNOWN).
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "(ANR)"
        ApplicationExitInfo.REASON_CRASH -> "(CRASH - unhandled Java exception)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "(CRASH_NATIVE - see /data/tombstones)"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "(DEPENDENCY_DIED)"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "(EXCESSIVE_RESOURCE_USAGE)"
        ApplicationExitInfo.REASON_EXIT_SELF -> "(EXIT_SELF)"
        ApplicationExitInfo.REASON_FREEZER -> "(FREEZER - not a crash: the car re-bound our exported service in a process that had been frozen since the previous session, so the system killed it and started a fresh one)"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "(INITIALIZATION_FAILURE)"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "(LOW_MEMORY - reclaimed by lmkd)"
        ApplicationExitInfo.REASON_OTHER -> "(OTHER - often a vendor/OEM background policy)"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "(PACKAGE_STATE_CHANGE)"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "(PACKAGE_UPDATED - a package loaded in this process was updated, ours or Android Auto's; the description names which)"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "(PERMISSION_CHANGE)"
        ApplicationExitInfo.REASON_SIGNALED -> "(SIGNALED - killed by a signal, e.g. kill -9)"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "(USER_REQUESTED - force stop)"
        ApplicationExitInfo.REASON_USER_STOPPED -> "(USER_STOPPED)"
        else -> "(UNKNOWN)"
    }
}
