package com.pelrotia.ui.shortcuts

/**
 * Learning support is computed from the merged config and applied revision, not from the raw
 * refresh.
 */
fun mergeKeyShortcutRefresh(
    current: KeyShortcutUiState,
    refreshed: KeyShortcutRefresh,
): KeyShortcutUiState {
    // Keep whichever config has the newer revision.
    val config = if (refreshed.config.revision >= current.config.revision) {
        // Ties go to the refreshed config, so changes made at the same revision still come
        // through.
        refreshed.config
    } else {
        current.config
    }
    // The applied revision never moves backward, even when a refresh reports an older value.
    val hotRevision = maxOf(current.hotAppliedRevision, refreshed.hotAppliedRevision)
    return current.copy(
        config = config,
        projectionConnected = refreshed.projectionConnected,
        learningSupported = canLearnCarKey(
            refreshed.projectionConnected,
            config.revision,
            hotRevision,
        ),
        learning = refreshed.learning,
        hotAppliedRevision = hotRevision,
        // An in-flight apply is dropped once an equal or newer revision has been applied.
        hotApplyInFlightRevision = current.hotApplyInFlightRevision
            ?.takeIf { hotRevision < it },
    )
}
