/*
 * Turns each delivered broadcast into a bump of a shared Compose integer state, so anything
 * reading it can recompute.
 */
package com.pelrotia.ui.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState

internal class InstalledPackagesEpochReceiver(
    private val epoch: MutableIntState,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent is ignored; only the count of deliveries matters.
        epoch.intValue = epoch.intValue + 1
    }
}
