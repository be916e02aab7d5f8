package com.pelrotia.deploy

import com.pelrotia.coreapi.KmLog
import com.topjohnwu.superuser.Shell
import java.util.concurrent.TimeUnit

/** Root helpers built on libsu. */
object Su {
    private const val TAG = "KM_Su"

    /**
     * Run shell commands through the libsu shell, collecting stdout and stderr into separate lists.
     * Blocking.
     */
    fun exec(vararg cmds: String): Shell.Result = Shell.cmd(*cmds).to(ArrayList(), ArrayList()).exec()

    fun hasRoot(): Boolean = Shell.getShell().isRoot

    /**
     * Make sure the libsu shell has root. Probes with a raw `su -c id` (bounded by a 3 s timeout) first — if
     * su is available, the cached libsu shell is reset and root is retried in-process. Returns whether root
     * was obtained.
     */
    fun ensureRoot(): Boolean {
        // Already-root path skips the raw su probe and its 3 s timeout.
        if (hasRoot()) return true
        if (!suAvailable()) {
            KmLog.w(TAG, "ensureRoot: no root and raw su probe denied — su not granted in the root manager")
            return false
        }
        // Drop the cached libsu shell and retry a few times with a short pause between attempts.
        resetRootShell()
        // Four attempts 350 ms apart, so up to about 1.4 s of waiting before giving up.
        repeat(4) {
            // An interrupted sleep is swallowed, and the next attempt still runs.
            runCatching { Thread.sleep(350) }
            if (hasRoot()) {
                KmLog.i(TAG, "ensureRoot: recovered root in-process after raw probe confirmed su available")
                return true
            }
        }
        KmLog.w(TAG, "ensureRoot: raw su probe OK but libsu shell could not adopt root in-process — app restart needed")
        return false
    }

    /** Blocking raw `su -c id` probe with a 3 s timeout; true only if it exits 0 and reports uid 0. */
    fun suAvailable(): Boolean = runCatching {
        val p = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
        // Killed on timeout because exitValue() would throw on a process that is still running.
        if (!p.waitFor(3, TimeUnit.SECONDS)) { p.destroyForcibly(); return@runCatching false }
        val out = p.inputStream.bufferedReader().use { it.readText() }
        // Exit code 0 alone is not enough: the output must also show uid 0.
        p.exitValue() == 0 && out.contains("uid=0")
    }.getOrDefault(false)

    /** Close libsu's cached shell, if any, so the next call builds a fresh one. Errors are ignored. */
    fun resetRootShell() { runCatching { Shell.getCachedShell()?.close() } }

    /** Runs [cmd] and returns its stdout lines joined by newlines, trimmed. */
    internal fun sh(cmd: String): String = Shell.cmd(cmd).exec().out.joinToString("\n").trim()

    /** Reads a system property via `getprop`. */
    internal fun prop(key: String): String = sh("getprop $key 2>/dev/null")

    /**
     * True only if the command succeeds and prints nothing else, since any extra stdout line makes
     * the result differ from "y".
     */
    internal fun yes(cmd: String): Boolean = sh("$cmd && echo y") == "y"

    fun reboot() {
        KmLog.i(TAG, "reboot requested via su")
        Shell.cmd("svc power reboot", "reboot").submit()
    }
}
