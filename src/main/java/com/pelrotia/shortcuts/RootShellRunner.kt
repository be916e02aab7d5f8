package com.pelrotia.shortcuts

import android.os.SystemClock
import com.pelrotia.coreapi.KmLog
import com.topjohnwu.superuser.Shell

/**
 * Runs user shell actions as root, one at a time per [key][tryRun]: a key whose command is still
 * running is refused (the caller reports BUSY). The command goes through
 * [wrapKeyShortcutShellCommand], so it is killed after 10 s; each finished run is reported to
 * [onResolved] with its outcome and elapsed milliseconds.
 */
class RootShellRunner<K>(
    private val onResolved: (K, KeyShortcutShellOutcome, Long) -> Unit,
) {
    private val running = HashSet<String>()

    /** Starts [command] in the background; false when [key] already has a run in flight. */
    fun tryRun(key: String, keyId: K, command: String, label: String): Boolean {
        synchronized(running) {
            if (!running.add(key)) {
                KmLog.i(TAG, "$label busy: previous run still in flight")
                return false
            }
        }
        val startedAt = SystemClock.elapsedRealtime()
        Thread({
            val exitCode = runCatching {
                Shell.cmd(wrapKeyShortcutShellCommand(command)).to(ArrayList(), ArrayList()).exec().code
            }.onFailure { KmLog.w(TAG, "$label could not start the root shell", it) }.getOrNull()
            // The key is free again before the outcome is reported, so a rule may re-run from the
            // feedback path.
            synchronized(running) { running.remove(key) }
            val outcome = classifyKeyShortcutShellOutcome(exitCode)
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            KmLog.i(TAG, "$label finished outcome=$outcome exit=$exitCode duration=${elapsed}ms")
            onResolved(keyId, outcome, elapsed)
        }, "KmShortcut-shell").apply { isDaemon = true }.start()
        return true
    }

    private companion object {
        const val TAG = "KM_ShortcutShell"
    }
}
