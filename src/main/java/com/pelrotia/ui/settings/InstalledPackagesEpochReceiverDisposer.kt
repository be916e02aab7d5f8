/*
 * Cleanup result for a Compose disposable effect: when the effect leaves composition, it
 * unregisters the epoch receiver from the given context.
 */
package com.pelrotia.ui.settings

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class InstalledPackagesEpochReceiverDisposer(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: InstalledPackagesEpochReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs the exception thrown if the receiver is not registered.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
