package com.pelrotia.update

import com.pelrotia.config.AppRelease

/** Result of [AppUpdate.evaluate]. */
sealed interface UpdateDecision {
    /** Nothing newer to install. */
    data object None : UpdateDecision

    /**
     * A newer [release]. [mandatoryUpdate]: the running version is below its minimum supported
     * one; [shouldShow]: the prompt may pop (mandatory, or not dismissed for this version).
     */
    data class Available(
        val release: AppRelease,
        val mandatoryUpdate: Boolean,
        val shouldShow: Boolean,
    ) : UpdateDecision {
        val forced: Boolean get() = mandatoryUpdate
        val shouldPopDialog: Boolean get() = shouldShow
    }
}
