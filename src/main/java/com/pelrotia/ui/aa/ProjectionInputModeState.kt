/*
 * Holds one input-mode snapshot under a single lock and gives each change a rising generation
 * number. Callers keep a snapshot and check it later with isCurrent or allowsNavigationHandoff to
 * learn whether the mode changed in the meantime.
 */
package com.pelrotia.ui.aa

/**
 * Tracks the published projection input mode per projection session.
 *
 * Only NAVIGATION mode lets something other than the bar own focus.
 */
internal class ProjectionInputModeState(initial: ProjectionInputMode = ProjectionInputMode.TOUCH) {
    private var session: Long = 0
    private var snapshot = ProjectionInputSnapshot(initial, 0L)

    @Synchronized
    fun current(): ProjectionInputSnapshot = snapshot

    @Synchronized
    fun record(next: ProjectionInputMode): ProjectionInputUpdate {
        val changed = snapshot.mode != next
        // Generation rises on every record call, even when the mode stays the same. categoryEpoch
        // rises only when the mode changes: TOUCH followed by TOUCH keeps the epoch.
        snapshot = ProjectionInputSnapshot(next, snapshot.generation + 1, session, snapshot.categoryEpoch + if (changed) 1 else 0)
        return ProjectionInputUpdate(snapshot, changed)
    }

    @Synchronized
    fun resetForProjectionSession(): ProjectionInputSnapshot {
        session += 1
        // Forces TOUCH and raises both session and epoch, so any snapshot taken in an earlier
        // session fails allowsNavigationHandoff.
        snapshot = ProjectionInputSnapshot(ProjectionInputMode.TOUCH, snapshot.generation + 1, session, snapshot.categoryEpoch + 1)
        return snapshot
    }

    @Synchronized
    fun isCurrent(expected: ProjectionInputSnapshot): Boolean = snapshot == expected

    /**
     * Generation is ignored here, so recording the same mode again does not cancel a pending
     * handoff.
     */
    @Synchronized
    fun allowsNavigationHandoff(expected: ProjectionInputSnapshot): Boolean =
        expected.session == snapshot.session &&
            expected.categoryEpoch == snapshot.categoryEpoch &&
            snapshot.mode == ProjectionInputMode.NAVIGATION

    @Synchronized
    fun allowsFocusOwner(barHasFocus: Boolean): Boolean =
        barHasFocus || snapshot.mode == ProjectionInputMode.NAVIGATION
}
