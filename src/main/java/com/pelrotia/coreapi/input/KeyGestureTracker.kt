/*
 * Tracks one press session per key code from its first down to its up, and classifies the release
 * as a tap or a long press by how long the key was held. onDown opens a session and reports later
 * downs for the same key as repeats, onUp closes the session into a Completion, and expire drops
 * sessions held past the timeout. All three, and hasSession, synchronize on the tracker, so the
 * shared session map stays consistent across threads.
 */
package com.pelrotia.coreapi.input

class KeyGestureTracker(
    private val longPressThresholdMs: Long = 500L,
    private val sessionTimeoutMs: Long = 3_000L,
) {
    data class Session(
        val keyCode: Int,
        val firstDownTimeMs: Long,
        val revision: Long,
        val rule: KeyShortcutRule,
    )

    data class Completion(
        val keyCode: Int,
        val firstDownTimeMs: Long,
        val upTimeMs: Long,
        val revision: Long,
        val rule: KeyShortcutRule,
        val gesture: KeyGesture,
    )

    sealed interface DownResult {
        data class Started(val session: Session) : DownResult
        data object Repeated : DownResult
    }

    private val sessions = mutableMapOf<Int, Session>()

    init {
        require(longPressThresholdMs >= 0L)
        // The timeout must exceed the long-press threshold, so a press can reach long-press length
        // before expire drops it.
        require(sessionTimeoutMs > longPressThresholdMs)
    }

    @Synchronized
    fun hasSession(keyCode: Int): Boolean = keyCode in sessions

    @Synchronized
    fun onDown(
        keyCode: Int,
        eventTimeMs: Long,
        revision: Long,
        rule: KeyShortcutRule,
    ): DownResult {
        // A held key's repeated downs keep the first session, so its start time, revision and rule
        // stay fixed.
        if (keyCode in sessions) return DownResult.Repeated
        val session = Session(
            keyCode = keyCode,
            firstDownTimeMs = eventTimeMs,
            revision = revision,
            rule = rule,
        )
        sessions[keyCode] = session
        return DownResult.Started(session)
    }

    @Synchronized
    fun onUp(keyCode: Int, eventTimeMs: Long): Completion? {
        val session = sessions.remove(keyCode) ?: return null
        // An up stamped before its down still removes the session but yields null. With a 500 ms
        // threshold, a down at 1000 and an up at 1500 give a long press, while an up at 1499 gives
        // a tap.
        if (eventTimeMs < session.firstDownTimeMs) return null
        val duration = eventTimeMs - session.firstDownTimeMs
        return Completion(
            keyCode = keyCode,
            firstDownTimeMs = session.firstDownTimeMs,
            upTimeMs = eventTimeMs,
            revision = session.revision,
            rule = session.rule,
            gesture = if (duration >= longPressThresholdMs) {
                KeyGesture.LONG_PRESS
            } else {
                KeyGesture.TAP
            },
        )
    }

    @Synchronized
    fun expire(nowMs: Long): Set<Int> {
        val expired = sessions.values
            .filter { nowMs - it.firstDownTimeMs >= sessionTimeoutMs }
            .mapTo(mutableSetOf(), Session::keyCode)
        expired.forEach(sessions::remove)
        return expired
    }
}
