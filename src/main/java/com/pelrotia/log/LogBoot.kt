package com.pelrotia.log

/**
 * Which device boot a [LogEntry] came from. [UNKNOWN] means the line carries no boot stamp.
 */
enum class LogBoot {
    /** Same boot as the current session. */
    CURRENT,

    /** A different (previous) boot's log. */
    EARLIER,

    /** No boot stamp on this line — its age is unknown. */
    UNKNOWN,
}
