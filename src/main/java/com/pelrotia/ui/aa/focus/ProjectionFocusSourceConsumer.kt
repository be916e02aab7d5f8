package com.pelrotia.ui.aa.focus

/**
 * The default onSessionSuperseded does nothing, so only updateSource must be implemented.
 */
internal interface ProjectionFocusSourceConsumer {
    fun updateSource(source: ProjectionFocusSource)

    /** Permanently retire a superseded session before another claims the seat. */
    fun onSessionSuperseded() {}
}
