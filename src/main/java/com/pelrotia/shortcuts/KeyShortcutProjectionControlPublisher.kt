/*
 * Hands the MirrorManager binder to the shortcut content provider through ContentResolver.call
 * with method register_projection_control. It returns true only when the reply bundle's result
 * string is "accepted".
 */
package com.pelrotia.shortcuts

import android.content.Context
import android.os.Bundle
import com.pelrotia.coreapi.KmLog
import com.pelrotia.engine.MirrorManager

object KeyShortcutProjectionControlPublisher {
    fun publish(context: Context): Boolean {
        // With no binder to hand over, nothing is sent and false is returned.
        val binder = MirrorManager.asBinder() ?: return false
        val result = runCatching {
            context.contentResolver.call(
                KeyShortcutProvider.STATE_URI,
                "register_projection_control",
                null,
                Bundle().apply {
                    putBinder("projection_binder", binder)
                }
            )
        }
        // A thrown call is logged and then counts as not accepted, as does a null reply.
        result.exceptionOrNull()?.let {
            KmLog.w(TAG, "projection control binder handoff failed", it)
        }
        val accepted = result.getOrNull()
            ?.getString("result") == "accepted"
        if (accepted) KmLog.i(TAG, "projection control binder handed to shortcut provider")
        return accepted
    }

    private const val TAG: String = "KM_KeyShortcuts"
}
