/*
 * Cleanup result for a Compose disposable effect that unregisters a preferences change listener
 * from its shared preferences when the effect is disposed.
 */
package com.pelrotia.ui.settings

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PrefsListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
