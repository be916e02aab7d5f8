package com.pelrotia.log

import android.util.Log

/**
 * One logcat line, with the level shown as a letter and a clean
 * `time pid L tag: message` form for copying.
 */
data class LogEntry(
    val time: String,     // "07-13 14:22:31.456"
    val pid: String,      // "1234"
    val level: Int,       // android.util.Log.VERBOSE(2)/DEBUG(3)/INFO(4)/WARN(5)/ERROR(6)
    val tag: String,
    val message: String,
    val boot: LogBoot = LogBoot.CURRENT,
) {
    /** A single uppercase letter for the level column. */
    val levelChar: Char
        get() = when (level) {
            // Anything else, including ASSERT, shows as 'A', matching the letters logcat prints in
            // its level column.
            Log.VERBOSE -> 'V'
            Log.DEBUG -> 'D'
            Log.INFO -> 'I'
            Log.WARN -> 'W'
            Log.ERROR -> 'E'
            else -> 'A'
        }

    /** True when this line belongs to the CURRENT boot. An [LogBoot.UNKNOWN] line is not current. */
    val currentBoot: Boolean get() = boot == LogBoot.CURRENT

    /** Clean single-line form of this entry. */
    fun format(): String = "$time  $pid $levelChar $tag: $message"
}
