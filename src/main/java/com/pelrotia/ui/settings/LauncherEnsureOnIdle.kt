/*
 * Moves the idle wait and launcher provisioning onto the IO dispatcher, suspending the caller
 * until both finish.
 */
package com.pelrotia.ui.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [LauncherEnsureAfterIdle] on a background dispatcher. */
internal object LauncherEnsureOnIdle {
    suspend fun run(context: Context) = withContext(Dispatchers.IO) {
        LauncherEnsureAfterIdle.run(context)
    }
}
