/*
 * Holds whether the current projection session may use paid features, together with a session
 * epoch, in one volatile immutable state. Every change goes through the synchronized
 * setProjectionSession, which ignores an unchanged state. Access listeners are notified only when
 * the allowed flag flips, while session listeners hear every change, including an epoch change
 * alone. Listener exceptions are swallowed so that one failing listener does not stop the rest.
 */
package com.pelrotia.coreapi.version

import java.util.concurrent.CopyOnWriteArraySet

object PaidFeatureAccess {
    interface Listener {
        fun onSessionAccessChanged(allowed: Boolean)
    }

    interface SessionListener {
        fun onProjectionSessionChanged(epoch: Long, allowed: Boolean)
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    private val sessionListeners = CopyOnWriteArraySet<SessionListener>()

    @Volatile
    private var projectionSession = ProjectionSessionState(epoch = 0L, allowed = false)

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun addSessionListener(listener: SessionListener) {
        sessionListeners.add(listener)
    }

    @JvmStatic
    fun removeSessionListener(listener: SessionListener) {
        sessionListeners.remove(listener)
    }

    @JvmStatic
    fun projectionSessionEpoch(): Long = projectionSession.epoch

    @JvmStatic
    fun allowsSession(): Boolean = projectionSession.allowed

    @JvmStatic
    @Synchronized
    fun setProjectionSession(epoch: Long, allowed: Boolean) {
        val oldState = projectionSession
        val nextState = ProjectionSessionState(epoch = epoch, allowed = allowed)
        if (oldState == nextState) return

        projectionSession = nextState
        if (oldState.allowed != allowed) {
            listeners.forEach { runCatching { it.onSessionAccessChanged(allowed) } }
        }
        sessionListeners.forEach {
            runCatching { it.onProjectionSessionChanged(epoch, allowed) }
        }
    }

    @JvmStatic
    @Synchronized
    fun setSessionAllowed(allowed: Boolean) {
        setProjectionSession(projectionSession.epoch, allowed)
    }

    @JvmStatic
    fun clear() {
        setProjectionSession(0L, false)
    }

    @JvmStatic
    fun freezeSession(entitlementExpMs: Long, sessionStartedAtMs: Long) {
        // Access holds only when the session started strictly before the entitlement expiry, so
        // equal times deny access; the current epoch is kept.
        setSessionAllowed(sessionStartedAtMs < entitlementExpMs)
    }
}
