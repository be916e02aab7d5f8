/*
 * Decides whether the native navigation bar or the projected content owns focus, and passes each
 * decision to a ProjectionFocusSink. Host and content callbacks update shared flags, recompute the
 * owner through currentOwner and publish only when it differs from the last one sent. Snapshot,
 * ready and foreground-loss paths force a publication. Nothing is sent unless source is
 * BASIC_SHELL.
 */
package com.pelrotia.ui.aa.focus

import com.pelrotia.coreapi.ui.ProjectionFocusHandoffProvenance
import com.pelrotia.ui.aa.focus.ProjectionFocusOwner.NATIVE_BAR
import com.pelrotia.ui.aa.focus.ProjectionFocusOwner.PROJECTED_CONTENT
import com.pelrotia.ui.aa.focus.ProjectionFocusSource.BASIC_SHELL
import com.pelrotia.ui.aa.focus.ProjectionFocusSource.UNDECIDED

internal class ProjectionFocusCoordinator(private val sink: ProjectionFocusSink) {
    private var source = ProjectionFocusSource.UNDECIDED
    private var hostForeground = false
    private var contentWindowHasFocus = false
    private var contentHasFocus = false
    /**
     * Starts true, so content cannot own focus until a non-touch state is reported.
     */
    private var contentInTouchMode = true
    private var owner = ProjectionFocusOwner.NATIVE_BAR
    /**
     * Null until the first publication, so the first unforced publish always differs and is sent.
     */
    private var lastPublished: ProjectionFocusOwner? = null
    private var lastContentObservationNanos: Long? = null

    fun updateSource(next: ProjectionFocusSource, observedAtElapsedRealtimeNanos: Long? = null) {
        if (source == next) return
        // This runs before source changes, because publish sends only while source is still
        // BASIC_SHELL.
        if (source == BASIC_SHELL && next == UNDECIDED) {
            owner = NATIVE_BAR
            publish(force = true)
        }
        source = next
        if (next == BASIC_SHELL) {
            owner = currentOwner()
            // A recorded content timestamp wins over the caller's; basicNavigationEvidence drops
            // it unless content owns focus outside touch mode.
            val authoritativeTimestamp = lastContentObservationNanos ?: observedAtElapsedRealtimeNanos
            publish(force = true, basicNavigationEvidence(authoritativeTimestamp))
        }
    }

    fun onHostForeground() {
        hostForeground = true
        updateOwner()
    }

    fun onHostNotForeground() {
        hostForeground = false
        // Set directly, which matches currentOwner now that hostForeground is false, and forced so
        // the bar is announced again.
        owner = NATIVE_BAR
        publish(force = true)
    }

    fun onContentFocusChanged(hasFocus: Boolean) {
        contentHasFocus = hasFocus
        updateOwner()
    }

    fun onContentWindowFocusChanged(
        hasFocus: Boolean,
        inTouchMode: Boolean = contentInTouchMode,
    ) {
        contentWindowHasFocus = hasFocus
        contentInTouchMode = inTouchMode
        updateOwner()
    }

    fun onContentTouchModeChanged(inTouchMode: Boolean) {
        contentInTouchMode = inTouchMode
        updateOwner()
    }

    fun onContentFocusSnapshot(
        windowHasFocus: Boolean,
        contentHasFocus: Boolean,
        inTouchMode: Boolean = contentInTouchMode,
        observedAtElapsedRealtimeNanos: Long? = null,
    ) {
        contentWindowHasFocus = windowHasFocus
        this.contentHasFocus = contentHasFocus
        contentInTouchMode = inTouchMode
        // A null timestamp keeps the previous observation instead of erasing it.
        observedAtElapsedRealtimeNanos?.let { lastContentObservationNanos = it }
        updateOwner(observedAtElapsedRealtimeNanos)
    }

    fun onContentReady(
        handoffProvenance: ProjectionFocusHandoffProvenance? = null,
    ) {
        // Republishes the current owner without re-reading the content's focus state.
        publish(force = true, handoffProvenance = handoffProvenance)
    }

    fun onContentReadySnapshot(
        windowHasFocus: Boolean,
        contentHasFocus: Boolean,
        inTouchMode: Boolean,
        observedAtElapsedRealtimeNanos: Long,
        relaySessionEpoch: Long,
    ) {
        // Record all content facts before deriving ownership, then publish once.
        contentWindowHasFocus = windowHasFocus
        this.contentHasFocus = contentHasFocus
        contentInTouchMode = inTouchMode
        lastContentObservationNanos = observedAtElapsedRealtimeNanos
        owner = currentOwner()
        publish(force = true, relaySessionEpoch = relaySessionEpoch)
    }

    /**
     * Example: host foreground, window focused, not in touch mode, and content gains focus. The
     * owner turns PROJECTED_CONTENT, differs from the last NATIVE_BAR, and is published.
     */
    private fun updateOwner(observedAtNanos: Long? = null) {
        owner = currentOwner()
        publish(force = false, basicNavigationEvidence(observedAtNanos))
    }

    /**
     * Content owns focus only when all four conditions hold; any one failing gives the bar focus.
     */
    private fun currentOwner(): ProjectionFocusOwner =
        if (
            hostForeground &&
                contentWindowHasFocus &&
                contentHasFocus &&
                !contentInTouchMode
        ) {
            PROJECTED_CONTENT
        } else {
            NATIVE_BAR
        }

    /**
     * Yields the timestamp only while content owns focus in non-touch mode, otherwise null.
     */
    private fun basicNavigationEvidence(observedAtNanos: Long?): Long? =
        observedAtNanos.takeIf { owner == PROJECTED_CONTENT && !contentInTouchMode }

    private fun publish(
        force: Boolean,
        navigationEventElapsedRealtimeNanos: Long? = null,
        relaySessionEpoch: Long? = null,
        handoffProvenance: ProjectionFocusHandoffProvenance? = null,
    ): Boolean {
        // Returns false without sending outside BASIC_SHELL, or when an unforced owner equals the
        // last one sent.
        if (source != BASIC_SHELL || (!force && owner == lastPublished)) return false
        sink.publish(
            ProjectionFocusPublication(
                owner = owner,
                navigationEventElapsedRealtimeNanos = navigationEventElapsedRealtimeNanos,
                relaySessionEpoch = relaySessionEpoch,
                handoffProvenance = handoffProvenance,
            ),
        )
        // Forced publications update this too, so a later unforced repeat of the same owner is
        // skipped.
        lastPublished = owner
        return true
    }
}
