package com.pelrotia.update

import com.pelrotia.config.AppRelease

/** Pure, UI-independent release checks (kept free of android.* so it's unit-testable). */
object AppUpdate {
    /**
     * Single-feed decision. [dismissed] gates only a *repeat* optional prompt; a mandatory
     * release always shows. When [selfUpdatable] is false nothing ever updates. No
     * newer release → [UpdateDecision.None].
     */
    fun evaluate(
        current: Int,
        release: AppRelease?,
        dismissed: Int,
        selfUpdatable: Boolean
    ): UpdateDecision {
        // Checked before everything else, so even mandatory releases are withheld.
        if (!selfUpdatable) return UpdateDecision.None
        if (release == null || release.latestVersionCode <= current) return UpdateDecision.None
        // Example: current 10 with minSupported 12 is mandatory.
        val mandatory = current < release.minSupported
        // With latest 15 and dismissed 15, the prompt is hidden. Latest 16 shows it again.
        val show = mandatory || release.latestVersionCode > dismissed
        return UpdateDecision.Available(release, mandatoryUpdate = mandatory, shouldShow = show)
    }
}
