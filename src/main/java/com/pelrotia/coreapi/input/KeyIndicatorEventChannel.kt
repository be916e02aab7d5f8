/*
 * Sends a key indicator event as a foreground broadcast limited to the Gearhead package and
 * carrying the current control token, and reports whether the send went through.
 */
package com.pelrotia.coreapi.input

import android.content.Context
import android.content.Intent
import com.pelrotia.coreapi.ControlBroadcastAuth
import com.pelrotia.coreapi.KmLog
import java.util.concurrent.atomic.AtomicBoolean

/** Sender side of the key indicator broadcast. */
object KeyIndicatorEventChannel {
    /**
     * Set once the first send failure is logged; it is never reset, so later failures stay silent.
     */
    private val sendFailureLogged = AtomicBoolean(false)

    @JvmStatic
    fun publish(context: Context, event: KeyIndicatorEvent): Boolean {
        // Invalid events and a missing token both return false without sending anything.
        if (!event.isValid) return false
        val token = ControlBroadcastAuth.tokenOrNull() ?: return false
        // Any exception from building or sending the intent is caught and becomes false instead of
        // reaching the caller.
        return runCatching {
            val intent = Intent(KeyIndicatorContract.ACTION_EVENT).apply {
                setPackage(KeyIndicatorContract.GEARHEAD_PACKAGE)
                addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                putExtra(KeyIndicatorContract.EXTRA_KEY_CODE, event.keyCode)
                putExtra(KeyIndicatorContract.EXTRA_EVENT_KIND, event.kind.wireValue)
                putExtra(KeyIndicatorContract.EXTRA_EVENT_TIME_MS, event.eventTimeMs)
                putExtra(KeyIndicatorContract.EXTRA_CONTROL_TOKEN, token)
            }
            context.sendBroadcast(intent)
        }.onFailure {
            // Log only the first failure to avoid flooding the log.
            if (sendFailureLogged.compareAndSet(false, true)) {
                KmLog.w(
                    "KM_KeyIndicator",
                    "could not publish key indicator event; input routing is unchanged",
                    it,
                )
            }
        }.isSuccess
    }
}
