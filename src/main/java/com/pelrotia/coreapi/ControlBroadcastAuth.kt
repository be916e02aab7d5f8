/*
 * Holds one process-wide session token, runs registered listeners whenever its value changes, and
 * compares candidates against it in constant time. Until setSessionToken stores a valid token,
 * matches returns false.
 */
package com.pelrotia.coreapi

import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Process-local session token guard for control broadcasts. */
object ControlBroadcastAuth {
    private val sessionToken = AtomicReference<String?>(null)
    private val listeners = CopyOnWriteArrayList<Runnable>()

    @JvmStatic fun tokenOrNull(): String? = sessionToken.get()

    @JvmStatic fun addTokenListener(listener: Runnable) { listeners.addIfAbsent(listener) }

    @JvmStatic fun removeTokenListener(listener: Runnable) { listeners.remove(listener) }

    @JvmStatic
    fun setSessionToken(token: String?) {
        // A token shorter than 16 or longer than 256 chars becomes null, so a 10-char token clears
        // the guard.
        val normalized = token?.takeIf { it.length in 16..256 }
        publish(normalized)
    }

    @JvmStatic
    fun clear() {
        publish(null)
    }

    private fun publish(next: String?) {
        val previous = sessionToken.getAndSet(next)
        // Listener failures are swallowed so one failing listener cannot stop the rest.
        if (previous != next) listeners.forEach { runCatching { it.run() } }
    }

    @JvmStatic
    fun matches(candidate: String?): Boolean {
        val expected = sessionToken.get() ?: return false
        return candidate != null &&
            MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), candidate.toByteArray(Charsets.UTF_8))
    }
}
