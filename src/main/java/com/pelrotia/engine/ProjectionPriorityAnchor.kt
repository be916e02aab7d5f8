/*
 * Marks the process behind a projection client token as important with the activity manager and
 * undoes that on release. hold checks the token and pid, makes the reflective setProcessImportant
 * call under system_server's own calling identity and records the Held pair only on success.
 * release takes that record, skips the call if the token's process is gone and otherwise clears
 * the mark. held is the only shared state, written by both.
 */
package com.pelrotia.engine

import android.os.Binder
import android.os.IBinder

/**
 * Holds a [setProcessImportant] priority floor on :projection, called on
 * `ActivityManager.getService()` through reflection, so that the process no
 * longer depends on Android Auto's bindings.
 */
internal object ProjectionPriorityAnchor {

    private const val TAG = "KM_PriorityAnchor"
    private const val REASON = "pelrotia-projection"

    /**
     * Token and pid of the process currently held, kept for release.
     */
    class Held(val token: IBinder, val pid: Int)

    @Volatile
    private var held: Held? = null

    fun hold(token: IBinder?, pid: Int) {
        if (token == null || !shouldHold(token.isBinderAlive, pid)) {
            logw(
                TAG,
                "not holding a priority floor for pid=$pid " +
                    "(token alive=${token?.isBinderAlive})",
            )
            return
        }
        // Recorded only after the call succeeded.
        if (setProcessImportant(token, pid, important = true)) {
            held = Held(token, pid)
            log(
                TAG,
                ":projection pid=$pid held at PERCEPTIBLE via setProcessImportant " +
                    "-> no longer depends on Android Auto's bindings",
            )
        }
    }

    fun release(reason: String) {
        val current = held ?: return
        // Cleared before the call, so a failed release is not retried.
        held = null
        if (!shouldRelease(current.token.isBinderAlive)) {
            log(
                TAG,
                ":projection pid=${current.pid} already gone; its priority floor " +
                    "went with it ($reason)",
            )
            return
        }
        // Release passes no token, only the pid.
        if (setProcessImportant(null, current.pid, important = false)) {
            log(TAG, ":projection pid=${current.pid} priority floor released ($reason)")
        }
    }

    private fun setProcessImportant(token: IBinder?, pid: Int, important: Boolean): Boolean {
        // Clears the binder caller's identity so the reflective call runs as this process; it is
        // restored in finally on every path.
        val identity = Binder.clearCallingIdentity()
        return try {
            val amClass = Class.forName("android.app.ActivityManager")
            val service = amClass.getMethod("getService").invoke(null)
                ?: error("ActivityManager.getService() returned null")
            service.javaClass.getMethod(
                "setProcessImportant",
                IBinder::class.java,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
            ).invoke(service, token, pid, important, REASON)
            true
        } catch (cause: Throwable) {
            // Best-effort only: on failure :projection keeps relying on
            // Android Auto's bindings.
            logw(
                TAG,
                "setProcessImportant(pid=$pid, important=$important) failed; " +
                    ":projection keeps relying on Android Auto's bindings",
                cause,
            )
            false
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
    }

    /**
     * Holds only for a live token of another process with a valid pid.
     */
    internal fun shouldHold(tokenAlive: Boolean, pid: Int, selfPid: Int = android.os.Process.myPid()): Boolean =
        tokenAlive && pid > 0 && pid != selfPid

    internal fun shouldRelease(tokenAlive: Boolean): Boolean = tokenAlive
}
