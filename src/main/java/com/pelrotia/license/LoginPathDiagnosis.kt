package com.pelrotia.license

import android.content.Context
import com.pelrotia.runIO
import com.pelrotia.coreapi.KmLog
import com.topjohnwu.superuser.Shell
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Diagnosis for a hung credential manager login: collects read-only facts about
 * the credential pipeline once and logs them at WARN. Runs inside runIO and
 * writes nothing.
 */
object LoginPathDiagnosis {
    /**
     * Fixed tag, so every line of one diagnosis run can be filtered together.
     */
    private const val TAG = "KM_License"
    /**
     * Set before the background work starts, so a slow or failing run still counts as the one run;
     * later calls never retry.
     */
    private val fired = AtomicBoolean(false)

    /** Fire at most once per process. */
    fun fireOnce(ctx: Context) {
        if (fired.getAndSet(true)) return
        // The background block holds the application context rather than the caller's context.
        val app = ctx.applicationContext
        runIO {
            // Any Throwable is caught, so a failed diagnosis only logs a warning.
            try {
                collect(app)
            } catch (t: Throwable) {
                KmLog.w(TAG, "login diagnosis failed: ${t.message}")
            }
        }
    }

    private fun collect(ctx: Context) {
        KmLog.w(TAG, "login diagnosis: getCredential hang detected -> probing credential pipeline (read-only)")
        // getPackageInfo throws when the package is absent; that and a null versionName both log
        // "not installed".
        val gpv = runCatching {
            ctx.packageManager.getPackageInfo("com.google.android.gms", 0).versionName
        }.getOrNull()
        KmLog.w(TAG, "login diagnosis: play services = ${gpv ?: "not installed"}")

        // Root only: without a cached live root shell the pipeline probes are
        // skipped rather than opening a new root request.
        val shell = Shell.getCachedShell()
        // If any of the three checks fails, the run ends after the Play services line.
        if (shell == null || !shell.isAlive || shell.status < 1) {
            KmLog.w(TAG, "login diagnosis: no cached root shell; skipping pipeline probes")
            return
        }
        probe("selector ui enabled") { credManEnabledPackages(shell) }
        probe("selector ui disabled") { disabledCredManPackages(shell) }
        probe("credential providers") { credentialServices(shell) }
        probe("primary provider") { primaryCredentialService(shell) }
        probe("gms processes (STAT T = stopped)") { gmsProcesses(shell) }
        probe("root modules") { rootModules(shell) }
    }

    private fun probe(label: String, cmd: () -> String) {
        // A failing command logs its error in place of output, so the remaining probes still run.
        val out = runCatching { cmd() }.getOrElse { "probe failed: ${it.message}" }
        KmLog.w(TAG, "login diagnosis: $label = ${out.ifBlank { "(empty)" }}")
    }

    private fun gmsProcesses(shell: Shell): String =
        collectRun(shell, "ps -A -o PID,STAT,NAME | grep com.google.android.gms")

    private fun credManEnabledPackages(shell: Shell): String =
        collectRun(shell, "cmd package list packages -e credentialmanager")

    private fun disabledCredManPackages(shell: Shell): String =
        collectRun(shell, "cmd package list packages -d credentialmanager")

    private fun credentialServices(shell: Shell): String =
        collectRun(shell, "settings get secure credential_service")

    private fun primaryCredentialService(shell: Shell): String =
        collectRun(shell, "settings get secure credential_service_primary")

    /**
     * Module names are joined with spaces to fit on one log line.
     */
    private fun rootModules(shell: Shell): String =
        collectRun(shell, "ls /data/adb/modules 2>/dev/null").replace("\n", " ")

    /** One shell command's stdout lines, joined and trimmed. */
    private fun collectRun(shell: Shell, cmd: String): String =
        shell.newJob().add(cmd).to(arrayListOf<String>(), null).exec().out.joinToString("\n").trim()
}
