package com.pelrotia.ui.window

/**
 * Pure decisions for the AA-backgrounded keep-alive flow (countdown → lock → teardown).
 *
 * The window layer mixes framework calls with these verdicts; pulling them out keeps the routing rules
 * JVM-testable.
 */
object KeepAlivePolicy {
    /**
     * Only CONTINUE lets timed teardown start. An unreadable state warns instead of tearing down.
     */
    enum class Recheck { TEAR_DOWN, WARN_UNREADABLE, CONTINUE }

    /**
     * What we show / do when the keepalive countdown is ready to start.
     *
     * The controller must be on screen before any countdown UI shows. If it is inflated but off screen,
     * it is restored first; if [restoreAttempted] is already true and it is still off screen, a countdown
     * over an empty controller is worse than immediate teardown, so we fall back to [TEAR_DOWN_NOW].
     */
    fun decideCountdownSurface(
        controllerInflated: Boolean,
        controllerOnScreen: Boolean,
        restoreAttempted: Boolean = false
    ): CountdownSurface = when {
        // Checked first, so an uninflated controller tears down even when restoreAttempted is
        // false.
        !controllerInflated -> CountdownSurface.TEAR_DOWN_NOW
        controllerOnScreen -> CountdownSurface.SHOW_COUNTDOWN
        // Already restored and still off-screen → give up, don't show a countdown over no UI.
        restoreAttempted -> CountdownSurface.TEAR_DOWN_NOW
        else -> CountdownSurface.RESTORE_CONTROLLER_THEN_COUNTDOWN
    }

    /**
     * After the lock styling applies, should we start timed teardown now?
     * - [sessionReusable] == false → tear down
     * - null (state unreadable) → warn, not tear
     * - otherwise → continue
     */
    fun decideRecheck(sessionReusable: Boolean?): Recheck = when (sessionReusable) {
        false -> Recheck.TEAR_DOWN
        // Unknown reuse state only warns, so a failed read never kills a live session by itself.
        null -> Recheck.WARN_UNREADABLE
        true -> Recheck.CONTINUE
    }

    /**
     * Decide session reuse from whether the engine APK was replaced + a mirror-switch reuse probe.
     *
     * [engineApkReplaced] true → session reuse is unsafe
     * [mirrorSwitchReusable] runs only when [engineApkReplaced] is false
     */
    fun sessionReusable(
        engineApkReplaced: Boolean,
        mirrorSwitchReusable: () -> Boolean
    ): Boolean? = when {
        // Short-circuits, so the probe never runs once the APK was replaced. The probe returns a
        // plain Boolean, so this function never yields null.
        engineApkReplaced -> false
        else -> mirrorSwitchReusable()
    }

    /**
     * Whether to skip starting keep-alive entirely.
     *
     * [keepAliveSeconds] ≤ 0 → skip. >0 → run.
     * [sessionReusable] false → skip as well.
     */
    fun shouldSkipKeepAlive(keepAliveSeconds: Int, sessionReusable: Boolean): Boolean =
        keepAliveSeconds <= 0 || !sessionReusable

    /** How the countdown surface should be obtained/sequenced. */
    enum class CountdownSurface {
        /** Controller already on screen → show the countdown. */
        SHOW_COUNTDOWN,
        /** Controller inflated but off-screen; restore it first, then show the countdown. */
        RESTORE_CONTROLLER_THEN_COUNTDOWN,
        /** No controller to show → skip countdown, tear down now. */
        TEAR_DOWN_NOW,
    }
}
