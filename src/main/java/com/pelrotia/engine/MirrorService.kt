package com.pelrotia.engine

/**
 * Picks what to tear down: the window if there is one, else the adapter alone.
 */
internal fun projectionTeardownTarget(
    hasAdapter: Boolean,
    hasWindow: Boolean,
): ProjectionTeardownTarget = when {
    // The window wins when both exist.
    hasWindow -> ProjectionTeardownTarget.WINDOW
    hasAdapter -> ProjectionTeardownTarget.ADAPTER_ONLY
    else -> ProjectionTeardownTarget.NONE
}

/**
 * Only the current, not yet destroyed adapter may install the projection window.
 */
internal fun shouldInstallProjectionWindow(
    currentAdapter: Any?,
    candidateAdapter: Any,
    candidateDestroyed: Boolean,
): Boolean = currentAdapter === candidateAdapter && !candidateDestroyed

/**
 * True only when there is no current client.
 */
internal fun shouldProcessProjectionClientDeath(hasCurrentClient: Boolean): Boolean = !hasCurrentClient
