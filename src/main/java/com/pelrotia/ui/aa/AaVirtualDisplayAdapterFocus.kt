/*
 * Carries focus between the facet-bar owners in other packages and the content on the projection
 * display, in both directions. Outgoing, broadcastContentReadyForFocus sends the ready intent
 * through the input coordinator, so newer touch or session input drops the handoff.
 * refreshProjectionFocusAuthority issues a fresh authority and sends it to the owners. Incoming,
 * the receiver acts only on broadcasts that carry the current authority and pass the coordinator's
 * checks; it then publishes the state to the App through the shell manager and updates the recents
 * cards. publishProjectionFocusState and resendProjectionFocusState share the publication, and the
 * replay lock guards every send through it.
 */
package com.pelrotia.ui.aa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserHandle
import androidx.core.content.ContextCompat
import com.pelrotia.coreapi.ui.ProjectionFocusAuthority
import com.pelrotia.engine.log
import com.pelrotia.runMain
import com.pelrotia.ui.aa.focus.focusHandoffProvenanceOrNull
import com.pelrotia.ui.aa.focus.projectionFocusAuthorityOrNull
import com.pelrotia.ui.aa.focus.putFocusHandoffProvenance
import com.pelrotia.ui.aa.focus.putProjectionFocusAuthority
import com.pelrotia.ui.aa.focus.toFocusHandoffProvenance

/**
 * Passed as the stale branch of dispatchNavigationHandoff; it only logs, so a dropped handoff
 * sends nothing.
 */
private fun discardStaleFocusHandoff() {
    // Newer touch or session input made this handoff stale.
    log("KM_AaVirtualDisplayAdapter", "discarded stale projected-content focus handoff after newer touch/session input")
}

/**
 * Runs as the coordinator's action for a handoff that is still current. It leaves touch mode
 * first, so the content's focus highlight can show under rotary input.
 */
private fun AaVirtualDisplayAdapter.sendContentReadyBroadcasts(expectedInput: ProjectionInputSnapshot) {
    leaveTouchModeForNavigation()
    // Each owner package gets its own explicit intent. A failure for one package is logged and the
    // loop still tries the other.
    for (ownerPackage in arrayOf("com.google.android.projection.gearhead", "com.pelrotia.auto")) {
        try {
            val ready = Intent("com.pelrotia.action.PROJECTION_CONTENT_READY").apply {
                setPackage(ownerPackage)
                addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                // The receiver below reads the same provenance from incoming focus broadcasts and
                // hands it to the coordinator.
                putFocusHandoffProvenance(expectedInput.toFocusHandoffProvenance())
            }
            // sendBroadcastAsUser is found by reflection and called on the window context as this
            // process's user. If the lookup or the call throws, perUser is false and a plain
            // sendBroadcast is sent instead.
            val perUser = runCatching {
                Context::class.java
                    .getMethod("sendBroadcastAsUser", Intent::class.java, UserHandle::class.java)
                    .invoke(mDisplayWindowContext, ready, android.os.Process.myUserHandle())
                true
            }.getOrDefault(false)
            if (!perUser) mDisplayWindowContext.sendBroadcast(ready)
        } catch (t: Throwable) {
            log("KM_AaVirtualDisplayAdapter", "broadcastContentReadyForFocus -> ${ownerPackage} failed", t)
        }
    }
    log("KM_AaVirtualDisplayAdapter", "projected content is laid out and can hold focus now -> asked the facet bar half to hand focus over")
}

/**
 * Tells the facet-bar owners that projected content is ready to take focus, unless newer
 * input has made this handoff stale by the time it is dispatched.
 */
internal fun AaVirtualDisplayAdapter.broadcastContentReadyForFocus(expectedInput: ProjectionInputSnapshot) {
    mProjectionInputCoordinator.dispatchNavigationHandoff(expectedInput,
        ::discardStaleFocusHandoff) { sendContentReadyBroadcasts(expectedInput) }
}

/**
 * Publishes the current projected-UI focus-owner state through the shell manager. The state
 * stays pending in the publication until the App accepts it.
 */
internal fun AaVirtualDisplayAdapter.publishProjectionFocusState(
    barHasFocus: Boolean,
    focusAccent: Int = 0
) {
    // Bar-focus flag paired with the accent; 0 is the accent for publishes that carry none.
    val state = barHasFocus to focusAccent
    // Holding the lock keeps request, send and onAccepted of one publish from interleaving with
    // another. An example is the resend from the mShellManager setter racing a receiver-thread
    // publish.
    synchronized(mProjectionFocusReplayLock) {
        // A null request means the publication has nothing to send for this state.
        val request = mProjectionFocusPublication.request(state) ?: return
        val manager = mShellManager ?: run {
            log("KM_AaVirtualDisplayAdapter", "projection focus state is pending until the App's publication channel is back")
            return
        }
        // When the binder call throws, onAccepted is skipped, so the request stays pending for
        // resendProjectionFocusState.
        try {
            manager.publishProjectionFocusState(request.first, request.second)
        } catch (t: Throwable) {
            log("KM_AaVirtualDisplayAdapter", "could not hand durable projection focus state to the App publisher", t)
            return
        }
        mProjectionFocusPublication.onAccepted(request)
    }
}

/**
 * Issues a fresh projected-UI focus authority and asks the facet-bar owners for their
 * current focus snapshot under it.
 */
internal fun AaVirtualDisplayAdapter.refreshProjectionFocusAuthority() {
    // Replacing the authority makes the receiver ignore every broadcast that still carries an
    // older one.
    val authority = ProjectionFocusAuthorityIds.next()
    mProjectionFocusAuthority = authority
    // The current input session is attached so the owners' replies can carry
    // focus_relay_session_epoch, which the receiver passes to the coordinator.
    val sessionEpoch = mProjectionInputCoordinator.current().session
    val owners = arrayOf(
        "com.pelrotia.auto",
        "com.google.android.projection.gearhead",
    )
    owners.forEach { ownerPackage ->
        val intent = Intent("com.pelrotia.action.PROJECTION_CONTENT_READY").apply {
            setPackage(ownerPackage)
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            putExtra("focus_relay_session_epoch", sessionEpoch)
            putProjectionFocusAuthority(authority)
        }
        try {
            // Same reflective per-user send as the content-ready broadcast, but from the adapter's
            // own context.
            val delivered = runCatching {
                Context::class.java
                    .getMethod("sendBroadcastAsUser", Intent::class.java, UserHandle::class.java)
                    .invoke(context, intent, android.os.Process.myUserHandle())
                true
            }.getOrDefault(false)
            if (!delivered) context.sendBroadcast(intent)
        } catch (t: Throwable) {
            log("KM_AaVirtualDisplayAdapter", "could not request projection-focus snapshot from $ownerPackage", t)
        }
    }
}

internal fun AaVirtualDisplayAdapter.registerProjectionFocusReceiver() {
    // Registers at most once; later calls return while a receiver is held.
    if (mProjectionFocusReceiver != null) return
    val receiver = object : BroadcastReceiver() {
        /** Publishes the relayed focus state and mirrors it onto the recents cards. */
        private fun applyFocusState(barHasFocus: Boolean, focusAccent: Int) {
            publishProjectionFocusState(barHasFocus, focusAccent)
            // Accent 0 means none, so the cards keep their previous accent.
            focusAccent.takeIf { it != 0 }?.let { accent ->
                runMain { mRecentsAdapter.setFocusAccent(accent) }
            }
            // Card focus changes only while recents is showing. In touch mode the cards are always
            // unfocused. Under navigation, bar focus clears the cards, and a handoff leaves touch
            // mode and focuses the first card.
            runMain {
                if (!mRecentsShowing) return@runMain
                if (!mRecentsInputMode.requestInitialFocus) {
                    mRecentsAdapter.clearCardFocus()
                    return@runMain
                }
                if (!barHasFocus) leaveTouchModeForNavigation()
                if (barHasFocus) {
                    mRecentsAdapter.clearCardFocus()
                } else {
                    mRecentsAdapter.focusFirstCard()
                }
                log("KM_AaVirtualDisplayAdapter",
                    "recents: bar ${if (barHasFocus) "took focus back -> cards unfocused" else "handed focus over -> requested first-card focus"}")
            }
        }

        // Checked again when the coordinator runs the action, because the authority may have been
        // refreshed since the broadcast arrived.
        private fun isCurrentFocusAuthority(authority: ProjectionFocusAuthority?): Boolean =
            authority == mProjectionFocusAuthority

        // Only the current authority can force a refresh; otherwise any sender could keep rotating
        // authorities.
        private fun refreshIfAuthorized(authority: ProjectionFocusAuthority?) {
            if (authority != mProjectionFocusAuthority) {
                log("KM_AaVirtualDisplayAdapter", "ignored unauthorized projection-focus authority refresh")
                return
            }
            // Publish the bar as focus owner before asking for a new snapshot.
            publishProjectionFocusState(barHasFocus = true)
            refreshProjectionFocusAuthority()
        }

        override fun onReceive(c: Context?, intent: Intent) {
            // Authority changes are queued unclassified, so they run in order behind pending input
            // commands.
            if (intent.action == "com.pelrotia.action.PROJECTION_FOCUS_AUTHORITY_CHANGED") {
                val authority = intent.projectionFocusAuthorityOrNull()
                mProjectionInputCoordinator.enqueueUnclassified {
                    refreshIfAuthorized(authority)
                }
                return
            }
            // Replayed states are ignored by this receiver.
            if (intent.getBooleanExtra("focus_state_replay", false)) return
            val authority = intent.projectionFocusAuthorityOrNull()
            if (authority == null || authority != mProjectionFocusAuthority) {
                // Only the currently issued authority may change the focus state.
                log("KM_AaVirtualDisplayAdapter", "ignored projected-focus owner from a stale or missing relay authority")
                return
            }
            // A missing bar_has_focus reads as true, so the bar keeps focus. Missing timestamp or
            // epoch extras become null rather than Long.MIN_VALUE.
            val barHasFocus = intent.getBooleanExtra("bar_has_focus", true)
            val focusAccent = intent.getIntExtra("focus_accent", 0)
            val eventElapsedRealtimeNanos =
                if (intent.hasExtra("navigation_event_elapsed_realtime_nanos")) {
                    intent.getLongExtra("navigation_event_elapsed_realtime_nanos", Long.MIN_VALUE)
                } else null
            val sessionEpoch = if (intent.hasExtra("focus_relay_session_epoch")) {
                intent.getLongExtra("focus_relay_session_epoch", Long.MIN_VALUE)
            } else null
            val focusOwner = intent.focusHandoffProvenanceOrNull()
            // The focus owner's late return must not overwrite a newer real-screen touch.
            mProjectionInputCoordinator.dispatchIfFocusOwnerAllowed(
                barHasFocus,
                eventElapsedRealtimeNanos,
                sessionEpoch,
                focusOwner,
                { isCurrentFocusAuthority(authority) },
                {
                    log("KM_AaVirtualDisplayAdapter", "ignored stale projected-focus owner because touch is the latest real input")
                },
                { applyFocusState(barHasFocus, focusAccent) },
            )
        }
    }
    // If registration throws, mProjectionFocusReceiver stays null, so a later call to this method
    // tries again.
    try {
        // Exported: the facet-bar owners in other packages send these broadcasts; the
        // authority check above guards what they may change.
        ContextCompat.registerReceiver(context, receiver, IntentFilter().apply {
            addAction("com.pelrotia.action.PROJECTION_FOCUS")
            addAction("com.pelrotia.action.PROJECTION_FOCUS_AUTHORITY_CHANGED")
        }, ContextCompat.RECEIVER_EXPORTED)
        mProjectionFocusReceiver = receiver
        // The bar is published as the focus owner before a snapshot is requested, so the published
        // state does not stay stale while the owners answer.
        publishProjectionFocusState(barHasFocus = true)
        // Ask the owners for their current bar snapshot under a fresh authority.
        refreshProjectionFocusAuthority()
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "could not register projection focus receiver -> cards may show a focus ring while the bar has one too", t)
    }
}

/** Re-publishes the focus state that the App has not accepted yet, if any. */
internal fun AaVirtualDisplayAdapter.resendProjectionFocusState() {
    // Called by the mShellManager setter when a binder arrives; a publish that found no manager or
    // failed is sent again here.
    val request = mProjectionFocusPublication.pending() ?: return
    publishProjectionFocusState(request.first, request.second)
}
