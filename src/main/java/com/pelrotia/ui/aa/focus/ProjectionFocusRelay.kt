/*
 * Relays the focus and touch-mode state of a hosted view tree to a ProjectionFocusCoordinator, and
 * manages which authority the publisher holds. After attach registers listeners on a root, each
 * change becomes a timestamped snapshot. A readiness broadcast either hands provenance straight to
 * the coordinator or, when it carries a session epoch, queues an authority request. That request
 * makes the publisher begin the authority and replays a snapshot from the attached root. Every
 * entry point is gated by isActive, which turns false for good once close runs or a newer session
 * supersedes this one.
 */
package com.pelrotia.ui.aa.focus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.ui.ProjectionFocusAuthority

internal class ProjectionFocusRelay(context: Context) : ProjectionFocusSourceConsumer {
    private val appContext = context.applicationContext
    private val publisher = LauncherProjectionFocusPublisher(appContext)
    private val coordinator = ProjectionFocusCoordinator(publisher)
    /**
     * Holds at most one unconsumed request; offers from another relay instance or with a
     * non-increasing generation are refused.
     */
    private val pendingRelayRequests = RelayAuthorityRequestState()
    private var source = ProjectionFocusSource.UNDECIDED
    private var closed = false
    /**
     * Volatile so that a write from onSessionSuperseded is seen by later reads. Both close and
     * supersession clear it, but only close sets closed.
     */
    @Volatile private var sessionActive = true
    /**
     * Posted work compares against this by identity, so work queued for a replaced or detached
     * root is dropped.
     */
    private var observedRoot: ViewGroup? = null
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        handleFocusChange(oldFocus, newFocus)
    }
    private val touchModeListener = ViewTreeObserver.OnTouchModeChangeListener { inTouchMode ->
        handleTouchModeChange(inTouchMode)
    }

    private fun handleFocusChange(oldFocus: View?, newFocus: View?) {
        val root = observedRoot ?: return
        // The time is taken when focus moves. Focus flags are read later, when the posted work
        // runs, after the current message ends.
        val focusAtNs = SystemClock.elapsedRealtimeNanos()
        root.post { if (isActive() && observedRoot === root) coordinator.onContentFocusSnapshot(root.hasWindowFocus(), root.hasFocus(), root.isInTouchMode, focusAtNs) }
    }

    private fun replayCurrentContentWhenAttached() {
        val root = observedRoot ?: return
        // View.post keeps the work until the root is attached, so a request that arrives before
        // the view is laid out still replays.
        root.post { replayPendingContent(root) }
    }

    private fun replayPendingContent(root: ViewGroup) {
        if (!isActive() || observedRoot !== root) return
        // consume clears the request, so each accepted request is replayed at most once. With
        // nothing pending, no ready snapshot is sent.
        val request = pendingRelayRequests.consume() ?: return
        coordinator.onContentReadySnapshot(
            root.hasWindowFocus(),
            root.hasFocus(),
            root.isInTouchMode,
            SystemClock.elapsedRealtimeNanos(),
            request.inputSession,
        )
    }

    /**
     * Touch mode comes from the listener argument and is sent at once rather than posted.
     */
    private fun handleTouchModeChange(inTouchMode: Boolean) {
        if (!isActive()) return
        val root = observedRoot ?: return
        coordinator.onContentFocusSnapshot(
            root.hasWindowFocus(),
            root.hasFocus(),
            inTouchMode,
            SystemClock.elapsedRealtimeNanos(),
        )
    }

    /**
     * Listeners are removed only from a live observer. observedRoot is cleared even when removal
     * throws, so posts already queued for that root do nothing.
     */
    private fun detachFocusObserver() {
        val root = observedRoot ?: return
        try {
            val observer = root.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnGlobalFocusChangeListener(focusListener)
                observer.removeOnTouchModeChangeListener(touchModeListener)
            }
        } catch (t: Throwable) {
            KmLog.w(TAG, "could not detach hosted projection focus observer", t)
        }
        observedRoot = null
    }

    private fun isActive(): Boolean = !closed && sessionActive

    private val focusSignalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // This check repeats the action in the filter, so another action delivered here is
            // ignored.
            if (!isActive() || intent == null) return
            if (intent.action != "com.pelrotia.action.PROJECTION_CONTENT_READY") return
            // The session-epoch extra selects the authority path. If the authority extras are
            // missing or the generation is negative, the intent is dropped.
            if (intent.hasExtra("focus_relay_session_epoch")) {
                val authority = intent.projectionFocusAuthorityOrNull() ?: return
                requestCurrentContentReplay(
                    ProjectionFocusAuthorityRequest(
                        authority = authority,
                        inputSession = intent.getLongExtra(
                            "focus_relay_session_epoch",
                            Long.MIN_VALUE,
                        ),
                    ),
                )
            } else {
                // The provenance passed on is null when any of its three extras is missing or
                // negative.
                coordinator.onContentReady(intent.focusHandoffProvenanceOrNull())
            }
        }
    }

    /**
     * Set only after registration returns, so close unregisters only a receiver that was actually
     * registered.
     */
    private var receiverRegistered = false

    private fun requestCurrentContentReplay(request: ProjectionFocusAuthorityRequest) {
        // A refused offer leaves the publisher's authority unchanged. For example, a second
        // request with generation 3 after generation 3 does nothing.
        if (!isActive() || !pendingRelayRequests.offer(request)) return
        publisher.beginAuthority(request.authority)
        replayCurrentContentWhenAttached()
    }

    init {
        // Exported receiver; senders must hold MANAGE_ACTIVITY_TASKS.
        runCatching {
            // If registration fails, the failure is only logged. Focus relaying still works, but
            // the replay that readiness broadcasts trigger never happens.
            ContextCompat.registerReceiver(
                appContext,
                focusSignalReceiver,
                IntentFilter("com.pelrotia.action.PROJECTION_CONTENT_READY"),
                "android.permission.MANAGE_ACTIVITY_TASKS",
                null,
                ContextCompat.RECEIVER_EXPORTED,
            )
            receiverRegistered = true
        }.onFailure { e ->
            KmLog.w(TAG, "could not subscribe to projected-content readiness; cold-start focus replay is unavailable", e)
        }
    }

    fun attach(root: ViewGroup) {
        if (!isActive()) return
        // Detaching first keeps listeners on only one root at a time.
        detachFocusObserver()
        observedRoot = root
        runCatching {
            root.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
            root.viewTreeObserver.addOnTouchModeChangeListener(touchModeListener)
        }.onFailure { e ->
            KmLog.w(TAG, "could not observe hosted projection focus/input mode", e)
        }
        // The initial snapshot is sent even if adding the listeners failed.
        coordinator.onContentFocusSnapshot(
            root.hasWindowFocus(),
            root.hasFocus(),
            root.isInTouchMode,
            SystemClock.elapsedRealtimeNanos(),
        )
        // This replays a request that arrived before this root was attached.
        replayCurrentContentWhenAttached()
    }

    fun close() {
        // The closed flag makes close run only once. If onSessionSuperseded ran first, it already
        // cleared sessionActive and the authority, but close still detaches and unregisters.
        if (closed) return
        // Only a session that was not superseded withdraws its foreground state.
        if (sessionActive) coordinator.onHostNotForeground()
        sessionActive = false
        publisher.clearAuthority()
        closed = true
        detachFocusObserver()
        if (receiverRegistered) {
            runCatching { appContext.unregisterReceiver(focusSignalReceiver) }
                .onFailure { e -> KmLog.w(TAG, "could not unregister projection-focus readiness receiver", e) }
            receiverRegistered = false
        }
    }

    fun onContentWindowFocusChanged(hasFocus: Boolean, inTouchMode: Boolean) {
        if (!isActive()) return
        val root = observedRoot
        // The window focus is taken from the caller. View focus counts as false when no root is
        // attached.
        coordinator.onContentFocusSnapshot(
            hasFocus,
            root?.hasFocus() == true,
            inTouchMode,
            SystemClock.elapsedRealtimeNanos(),
        )
    }

    fun onHostForeground() {
        if (!isActive()) return
        observedRoot?.let { root ->
            coordinator.onContentFocusSnapshot(
                root.hasWindowFocus(),
                root.hasFocus(),
                root.isInTouchMode,
                SystemClock.elapsedRealtimeNanos(),
            )
        }
        // The snapshot is sent before the foreground signal, so the coordinator holds current
        // focus state when it is told.
        coordinator.onHostForeground()
    }

    fun onHostNotForeground() {
        if (!isActive()) return
        coordinator.onHostNotForeground()
    }

    // Called by ProjectionFocusSessionBridge when a newer session begins.
    override fun onSessionSuperseded() {
        // closed stays false, so a later close still detaches the root and unregisters the
        // receiver.
        sessionActive = false
        publisher.clearAuthority()
    }

    override fun updateSource(source: ProjectionFocusSource) {
        if (!isActive()) return
        // Computed before the assignment. UNDECIDED then BASIC_SHELL clears the authority, but a
        // repeated BASIC_SHELL only reaches the coordinator.
        val changed = this.source != source
        this.source = source
        // The coordinator hears of the source first, while the authority is still held, so any
        // hand-back it publishes is not dropped.
        coordinator.updateSource(source, SystemClock.elapsedRealtimeNanos())
        if (changed) {
            // A changed source drops the current authority and asks the system
            // to refresh the one that was cleared.
            requestSystemFocusAuthorityRefresh(publisher.clearAuthority())
        }
    }

    private fun requestSystemFocusAuthorityRefresh(previous: ProjectionFocusAuthority?) {
        // When no authority was held, no broadcast is sent.
        val authority = previous ?: return
        runCatching {
            appContext.sendBroadcast(
                Intent("com.pelrotia.action.PROJECTION_FOCUS_AUTHORITY_CHANGED").apply {
                    // Delivered only to the platform package.
                    `package` = "android"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putProjectionFocusAuthority(authority)
                },
            )
        }.onFailure { t ->
            KmLog.w(TAG, "could not refresh projection-focus producer authority", t)
        }
    }

    private companion object {
        const val TAG = "KM_ProjectionFocus"
    }
}
