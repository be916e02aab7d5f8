package com.pelrotia.service

/** The result of one command execution: its outcome, exit code and error summary. */
internal data class ProjectionCommandExecution(
    val outcome: TimedHookOutcome,
    val exitCode: Int? = null,
    val errorSummary: String? = null,
) {
    companion object {
        /**
         * The limit is counted in code points, not UTF-16 chars.
         */
        const val MAX_ERROR_CODE_POINTS = 120
    }
}
