package com.pelrotia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the license lifecycle observer from its owner when disposed.
class LicenseObserverDisposable(
    private val licenseOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer stays registered on the owner's lifecycle after disposal.
     */
    override fun dispose() {
        licenseOwner.lifecycle.removeObserver(observer)
    }
}
