/*
 * Disposal result for a Compose effect; disposing clears the shared active flag first, then
 * cancels learning on the view model.
 */
package com.pelrotia.ui.shortcuts

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ActiveLearningDisposer(
    private val active: MutableState<Boolean>,
    private val viewModel: KeyShortcutViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
        viewModel.cancelLearning()
    }
}
