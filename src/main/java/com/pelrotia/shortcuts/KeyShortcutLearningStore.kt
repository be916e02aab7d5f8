package com.pelrotia.shortcuts

import android.os.SystemClock
import java.util.UUID

/**
 * One key-learning session at a time: [begin] opens it for 15 s under a fresh nonce, the first
 * [report] with that nonce closes it with the key. An expired session reads as TIMED_OUT.
 */
class KeyShortcutLearningStore {
    private var state = KeyLearningState(
        active = false,
        nonce = null,
        expiresAtElapsedMs = 0L,
        keyCode = null,
        existingRule = false,
        result = KeyLearningResult.CANCELLED,
    )

    @Synchronized
    fun begin(): KeyLearningSession {
        val session = KeyLearningSession(
            UUID.randomUUID().toString(),
            SystemClock.elapsedRealtime() + LEARNING_WINDOW_MS,
        )
        // A new session replaces any earlier one, so a report under the old nonce is stale.
        state = KeyLearningState(
            active = true,
            nonce = session.nonce,
            expiresAtElapsedMs = session.expiresAtElapsedMs,
            keyCode = null,
            existingRule = false,
            result = KeyLearningResult.WAITING,
        )
        return session
    }

    @Synchronized
    fun cancel() {
        state = state.copy(active = false, nonce = null, result = KeyLearningResult.CANCELLED)
    }

    @Synchronized
    fun report(nonce: String?, keyCode: Int, protected: Boolean, existingRule: Boolean): KeyLearningResult {
        val current = state()
        // Only the open session's own nonce may finish it; anything else leaves it untouched.
        if (!current.active || nonce == null || nonce != current.nonce) {
            return if (current.result == KeyLearningResult.TIMED_OUT && nonce == current.nonce) {
                KeyLearningResult.TIMED_OUT
            } else {
                KeyLearningResult.STALE
            }
        }
        val result = if (protected) KeyLearningResult.PROTECTED else KeyLearningResult.LEARNED
        state = current.copy(
            active = false,
            keyCode = keyCode,
            existingRule = existingRule,
            result = result,
        )
        return result
    }

    /** The current state; an open session past its expiry turns TIMED_OUT here. */
    @Synchronized
    fun state(): KeyLearningState {
        if (state.active && SystemClock.elapsedRealtime() >= state.expiresAtElapsedMs) {
            state = state.copy(active = false, result = KeyLearningResult.TIMED_OUT)
        }
        return state
    }

    private companion object {
        const val LEARNING_WINDOW_MS = 15_000L
    }
}
