package com.pelrotia

import android.content.Context
import com.pelrotia.config.KmProduct
import com.pelrotia.migrate.RenameMigration
import com.pelrotia.update.UpdatePrefs

/**
 * [UpdatePrefs.peekPendingReboot], except on a legacy relay install whose
 * [RenameMigration.state] is not `None`: there the pending-reboot flag is
 * cleared and false is returned.
 */
internal fun hasPendingReboot(ctx: Context): Boolean {
    if (KmProduct.isLegacyRelay && RenameMigration.state(ctx) != RenameMigration.State.None) {
        // The stored flag is cleared, not just hidden, so this check has a side effect.
        UpdatePrefs.clearPendingReboot(ctx)
        return false
    }
    return UpdatePrefs.peekPendingReboot(ctx)
}
