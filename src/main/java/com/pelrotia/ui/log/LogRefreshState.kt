/*
 * Tracks log refreshes as an immutable state in which each refresh has a generation number.
 * startNextGeneration raises the number and clears earlier results. Entries and the diagnostic
 * header then arrive separately, and each is accepted only when tagged with the current
 * generation. Once both have arrived, collecting is false and copySnapshot is available.
 */
package com.pelrotia.ui.log

import com.pelrotia.log.LogEntry

/**
 * Pure state machine for log refresh generations.
 */
data class LogRefreshState(
    val generation: Long = 0L,
    val entries: List<LogEntry> = emptyList(),
    val hasRoot: Boolean = true,
    val listLoading: Boolean = true,
    private val entriesGeneration: Long? = null,
    private val diagnosticHeader: String = "",
    private val headerGeneration: Long? = null,
) {
    /** True until both entries and header have arrived for the current generation. */
    val collecting: Boolean
        get() = entriesGeneration != generation || headerGeneration != generation

    /** Null while collecting. */
    val copySnapshot: LogCopySnapshot?
        get() = if (collecting) null else LogCopySnapshot(
            entries = entries,
            diagnosticHeader = diagnosticHeader,
            hasRoot = hasRoot,
        )

    fun acceptDiagnosticHeader(resultGeneration: Long, diagnosticHeader: String): LogRefreshState {
        // A late header from an earlier refresh, such as generation 2 arriving after the state
        // moved to 3, returns this unchanged.
        if (resultGeneration != generation) return this
        return copy(diagnosticHeader = diagnosticHeader, headerGeneration = resultGeneration)
    }

    /** Results from another generation are ignored. */
    fun acceptEntries(
        resultGeneration: Long,
        hasRoot: Boolean,
        entries: List<LogEntry>,
    ): LogRefreshState {
        // Setting entriesGeneration here lets collecting clear once the header also matches.
        if (resultGeneration != generation) return this
        return copy(
            entries = entries,
            hasRoot = hasRoot,
            listLoading = false,
            entriesGeneration = resultGeneration,
        )
    }

    /**
     * Nulling both result generations keeps copySnapshot null until the new round's entries and
     * header arrive.
     */
    fun startNextGeneration(): LogRefreshState = copy(
        generation = generation + 1,
        listLoading = true,
        entries = emptyList(),
        hasRoot = true,
        entriesGeneration = null,
        diagnosticHeader = "",
        headerGeneration = null,
    )
}
