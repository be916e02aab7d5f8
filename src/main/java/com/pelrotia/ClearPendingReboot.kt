/*
 * Hands clearing of the pending-reboot flag to UpdatePrefs for package-internal callers.
 */
package com.pelrotia

import android.content.Context
import com.pelrotia.update.UpdatePrefs

internal fun clearPendingReboot(ctx: Context) = UpdatePrefs.clearPendingReboot(ctx)
