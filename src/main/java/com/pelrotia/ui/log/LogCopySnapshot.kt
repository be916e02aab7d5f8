package com.pelrotia.ui.log

import com.pelrotia.log.LogEntry

/** Complete rows, header, and root state for copying. */
data class LogCopySnapshot(
    val entries: List<LogEntry>,
    val diagnosticHeader: String,
    val hasRoot: Boolean,
)
