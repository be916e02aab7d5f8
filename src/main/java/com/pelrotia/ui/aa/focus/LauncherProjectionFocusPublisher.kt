/*
 * Sends each focus decision as a broadcast to the system package, but only while an authority set
 * by beginAuthority is held; clearAuthority hands it back and turns publish into a no-op. publish
 * builds an intent with the bar-focus flag, the authority and any optional timestamp, epoch or
 * provenance. It sends the intent through the application context, then logs success or failure
 * without throwing.
 */
package com.pelrotia.ui.aa.focus

import android.content.Context
import android.content.Intent
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.ui.ProjectionFocusAuthority

class LauncherProjectionFocusPublisher(context: Context) : ProjectionFocusSink {
    /**
     * Broadcasts go through the application context, not the context passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Volatile, so an authority set or cleared on one thread is seen by publish on another.
     */
    @Volatile
    private var authority: ProjectionFocusAuthority? = null

    fun beginAuthority(next: ProjectionFocusAuthority) {
        authority = next
    }

    /**
     * Returns the authority that was held, or null, and leaves none held.
     */
    fun clearAuthority(): ProjectionFocusAuthority? = authority.also {
        authority = null
    }

    override fun publish(publication: ProjectionFocusPublication) {
        // Reading the field once keeps one authority for the whole intent even if it is cleared
        // meanwhile.
        val authority = authority ?: return
        val owner = publication.owner
        // Any failure while building or sending is logged here and never reaches the coordinator.
        runCatching {
            Intent("com.pelrotia.action.PROJECTION_FOCUS").apply {
                setPackage("android")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("bar_has_focus", owner.barHasFocus)
                putProjectionFocusAuthority(authority)
                // Optional extras are added only when non-null, so receivers see them absent
                // rather than defaulted.
                publication.navigationEventElapsedRealtimeNanos?.let {
                    putExtra("navigation_event_elapsed_realtime_nanos", it)
                }
                publication.relaySessionEpoch?.let {
                    putExtra("focus_relay_session_epoch", it)
                }
                publication.handoffProvenance?.let {
                    putFocusHandoffProvenance(it)
                }
            }
                .also(appContext::sendBroadcast)
        }
            .onSuccess {
                KmLog.i(TAG, "basic AA shell: focus belongs to ${if (owner.barHasFocus) "the native navigation bar" else "projected content"}")
            }
            .onFailure { KmLog.w(TAG, "basic AA shell focus broadcast to system relay failed", it) }
    }

    private companion object {
        const val TAG = "KM_ProjectionFocus"
    }
}
