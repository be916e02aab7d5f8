package com.pelrotia.deploy

import com.pelrotia.config.KmConst
import com.pelrotia.coreapi.KmLog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** "Copy diagnostics": build identity, root and injection state, and the crash
 *  evidence around a reported incident, as label/value rows. */
object Diagnostics {

    private const val TAG = "KM_Diagnostics"

    /** Directory holding native crash tombstones. */
    internal const val TOMBSTONE_DIR = "/data/tombstones"

    /** Start of a tombstone's `--->` lines. */
    internal const val FAULT_ADDRESS_LINE_PATTERN = "^--->"

    /** Oldest reported incident time still trusted as an anchor: one week. */
    internal const val MAX_INCIDENT_AGE_MS = 7L * 24 * 60 * 60 * 1000

    /** Processes whose dropbox entries are read. */
    private fun dropboxIdentities(): Set<String> = setOf(
        "com.pelrotia.auto",
        "com.google.android.projection.gearhead",
        "com.pelrotia.launcher",
        "system_server",
        "zygote", "zygote64",
    )

    /** Last deaths via exit-info, abbreviated so the section stays scannable. */
    private fun exitInfo(pkg: String): String? =
        Su.sh(
            "dumpsys activity exit-info $pkg 2>/dev/null | grep -aE 'timestamp=|reason=|description=' | head -18",
        ).takeIf { it.isNotBlank() }

    @Throws(IOException::class)
    fun collectDiagnostics(incidentAtMs: Long? = null): List<Pair<String, String>> {
        // Without root every probe below would come back empty, so the export is an empty list
        // instead of rows of blanks.
        if (!Su.hasRoot()) return emptyList()
        val kv = ArrayList<Pair<String, String>>()
        // One clock read per export, so every window below agrees.
        val now = System.currentTimeMillis()
        // Example: an incident reported 2h ago gives 14h; no incident, or one not believed, gives
        // 12h.
        val windowMs = evidenceWindowMs(now, incidentAtMs)

        // Build identity.
        val build = Su.prop("ro.build.display.id")
        // Rows appear in the order added, and blank props add no row.
        if (build.isNotBlank()) kv.add("Build" to build)
        val lin = Su.prop("ro.lineage.version")
        val rel = Su.prop("ro.lineage.build.version")
        when {
            lin.isNotBlank() -> kv.add("ROM" to "LineageOS $lin" + (if (rel.isNotBlank()) " (v$rel)" else ""))
            Su.prop("ro.modversion").isNotBlank() -> kv.add("ROM" to Su.prop("ro.modversion"))
            Su.prop("ro.miui.ui.version.name").isNotBlank() ->
                kv.add("ROM" to "MIUI/HyperOS " + Su.prop("ro.miui.ui.version.name"))
        }
        Su.prop("ro.build.version.security_patch").takeIf { it.isNotBlank() }?.let {
            kv.add("Security patch" to it)
        }
        // Each probe below is isolated so one failure leaves the rest of the header intact.
        val evidence = runCatching { BootEvidence.collect() }
        // A failed boot-evidence probe is only logged and its row is left out.
        evidence.exceptionOrNull()?.let {
            KmLog.w(TAG, "boot evidence collection failed; the rest of diagnostics is unaffected", it)
        }
        evidence.getOrNull()?.let { kv.add("Boot evidence" to "\n$it") }
        kv.add("Kernel" to Su.sh("uname -r"))
        kv.add("SELinux" to Su.sh("getenforce"))
        // MemTotal is in kB: shown rounded to GiB plus exact MiB.
        Su.sh("grep -m1 MemTotal /proc/meminfo")
            .filter { it.isDigit() }.toLongOrNull()?.let { mem ->
                kv.add("RAM" to "${(mem + 512 * 1024) / (1024 * 1024)} GiB (${mem / 1024} MiB)")
            }
        // Version of the active root manager.
        val rootMgr = RootEnv.detectRootManager()
        // rootMgr is read once here and reused by the module row's Magisk check.
        when (rootMgr) {
            RootEnv.RootManager.MAGISK -> {
                val ver = Su.sh("magisk -V 2>/dev/null")
                // Only the text before the first colon is kept, and blank output is shown as "?".
                val relName = Su.sh("magisk -v 2>/dev/null").substringBefore(":")
                kv.add("Root mgr" to "Magisk ${relName.ifBlank { "?" }} ($ver)")
            }
            RootEnv.RootManager.KERNELSU -> {
                // Fall back to the getprop when ksud prints no version.
                val ver = Su.sh("ksud -V 2>/dev/null").ifBlank {
                    Su.prop("ro.kernelsu.version").ifBlank { "?" }
                }
                kv.add("Root mgr" to "KernelSU $ver")
            }
            RootEnv.RootManager.APATCH -> {
                val ver = Su.sh("/data/adb/apd -V 2>/dev/null").ifBlank { "?" }
                kv.add("Root mgr" to "APatch $ver")
            }
            RootEnv.RootManager.OTHER -> kv.add("Root mgr" to "unknown su")
            RootEnv.RootManager.NONE -> {}
        }.let { /* exhaustive when */ }
        // Name whichever Zygisk implementation module is active; under Magisk
        // without one, its built-in Zygisk is reported.
        RootEnv.ZYGISK_MODULES.firstOrNull { RootEnv.moduleActive(it) }?.let { zy ->
            val name = ModuleStatus.moduleName(zy).ifBlank { if (zy == "rezygisk") "ReZygisk" else "ZygiskNext" }
            val ver = ModuleStatus.moduleVersion(zy).ifBlank { "?" }
            kv.add("Zygisk" to "$name $ver")
        } ?: if (RootEnv.detectRootManager() == RootEnv.RootManager.MAGISK) kv.add("Zygisk" to "Magisk built-in") else Unit
        // Deployed mirrorengine version, flagged when Magisk reports it unloaded this boot.
        ModuleStatus.moduleVersion(KmConst.MODULE_ID)
            .takeIf { it.isNotBlank() }?.let { mod ->
                val disabled = rootMgr == RootEnv.RootManager.MAGISK &&
                    runCatching { ModuleStatus.isUnloadedByMagisk() }.getOrDefault(false)
                kv.add(
                    "Module" to "mirrorengine $mod" + (if (disabled)
                        " (Magisk did NOT load it this boot: zygisk/unloaded)" else ""),
                )
            }
        // The release and debug builds of the module are siblings; warn when the other one is enabled too.
        val sibling = if (KmConst.MODULE_ID.endsWith("_debug")) {
            // An ID ending in "_debug" pairs with the same ID without it; any other ID pairs with
            // itself plus "_debug".
            KmConst.MODULE_ID.removeSuffix("_debug")
        } else {
            KmConst.MODULE_ID + "_debug"
        }
        // If the probe throws, it counts as not active and no warning row is added.
        if (runCatching { RootEnv.moduleActive(sibling) }.getOrDefault(false)) {
            kv.add(
                "Sibling module" to "$sibling is ALSO enabled - only one engine may inject; the loser is skipped (see KM_Native 'already claimed'). The winner is claimed before it knows whether it has a loadable payload, so this row does NOT prove that one engine is running: a claim kept by an engine that then fails to inject leaves the process with NO engine at all. Cross-check the 'Injection' row below for the system_server half, and KM_Native for the gearhead half",
            )
        }
        val knownHook = runCatching { KnownAaHookDiagnostics.collect() }
        knownHook.exceptionOrNull()?.let {
            KmLog.w(TAG, "targeted AADisplay/LSPosed probe failed; the rest of diagnostics is unaffected", it)
        }
        // A throwing probe still leaves a placeholder row, but a successful null result adds no
        // row.
        knownHook.getOrElse { "targeted AADisplay/LSPosed probe failed (see KM_Diagnostics in the log below)" }
            ?.let { kv.add("Known AA hook" to it) }
        val exclusion = runCatching { AaExclusionProbe.collect(rootMgr) }
        exclusion.exceptionOrNull()?.let {
            KmLog.w(TAG, "Android Auto exclusion probe failed; the rest of diagnostics is unaffected", it)
        }
        // A failed exclusion probe adds no rows at all, only a log line.
        exclusion.getOrNull()?.let { kv += it }
        kv.add("Injection" to if (ModuleStatus.isInjected()) "system_server: injected" else "system_server: NOT injected")
        // This searches all logcat buffers, so it finds the denial only while that line is still
        // in the buffer.
        if (Su.sh("logcat -b all -d 2>/dev/null | grep -m1 -E 'avc: ?denied.*execmem.*system_server'").isNotBlank()) {
            kv.add("execmem" to "denied - system_server injection blocked by SELinux")
        }
        // A sepolicy apply failing with EINVAL names a broken Zygisk sepolicy injection.
        if (Su.sh("logcat -b all -d 2>/dev/null | grep -m1 -iE 'sepolicy.*(Invalid argument|EINVAL)'").isNotBlank()) {
            kv.add("Zygisk sepolicy" to "apply failed - kernel sepolicy injection broken")
        }
        // Echo the reported incident time next to the window actually read, and say
        // when that time was not trusted.
        if (incidentAtMs != null) {
            val incidentUtc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                .format(Date(incidentAtMs))
            val ageMs = now - incidentAtMs
            // The age check is the one evidenceWindowMs applies, so the wording matches the
            // window. A negative ageMs means the incident time lies in the future.
            kv.add(
                "Evidence window" to if (ageMs in 0..MAX_INCIDENT_AGE_MS) {
                    "tombstones and dropbox read back ${windowMs / 3_600_000}h: 12h before the reported incident at $incidentUtc"
                } else {
                    "12h back from now; the reported incident time $incidentUtc is not believed (in the future, or more than 7 days back), so nothing is anchored on it"
                },
            )
        }
        // The minutes are floored, so 12h gives 720 and 14h30m gives 870.
        Su.sh(tombstoneScanCommand(windowMinutes = windowMs / 60_000)).takeIf { it.isNotBlank() }?.let {
            kv.add("Native crash (tombstone)" to "\n$it")
        }
        exitInfo("com.google.android.projection.gearhead")?.let { kv.add("AA exits" to "\n$it") }
        exitInfo("com.pelrotia.auto")?.let { kv.add("App exits" to "\n$it") }
        // System-level death forensics.
        val dropbox = runCatching {
            DropboxTriage.collect(dropboxIdentities(), now, windowMs)
        }
        dropbox.exceptionOrNull()?.let {
            KmLog.w(TAG, "dropbox forensics failed; the rest of the diagnostic header is unaffected", it)
        }
        // A failed dropbox read adds one placeholder row, so the section never silently vanishes.
        kv += dropbox.getOrDefault(listOf("Dropbox" to "collection failed (see KM_Diagnostics in the log below)"))
        return kv
    }

    /** How far back tombstones and dropbox are read: 12h, extended to 12h before the
     *  reported incident when that time lies within the last [MAX_INCIDENT_AGE_MS]. */
    internal fun evidenceWindowMs(nowMs: Long, incidentAtMs: Long?): Long {
        // A null, future or over-a-week-old incident anchors at now.
        val anchor = incidentAtMs
            ?.takeIf { nowMs - it in 0..MAX_INCIDENT_AGE_MS } ?: nowMs
        // Example: now minus an incident 3h back gives 3h plus 12h, which is 15h (54,000,000 ms).
        // The result is never less than 12h.
        return 12L * 60 * 60 * 1000 + (nowMs - anchor)
    }

    /**
     * Shell loop over the newest tombstones in [dir]: prints at most two that mention
     * our processes or libraries (abort message, header, frames and the `--->` line),
     * marks those older than [windowMinutes], and stops after 8 older non-matching ones.
     */
    internal fun tombstoneScanCommand(
        dir: String = TOMBSTONE_DIR,
        windowMinutes: Long = 720L,
    ): String {
        // Only matching tombstones are printed, at most two, and n counts them. Non-matching files
        // outside the window count toward o, and at 8 the scan stops. Files inside the window that
        // don't match are skipped without counting. The trailing true keeps the exit status zero,
        // so a failed last test returns no error from the shell.
        return (
            "n=0; o=0; capped=; " +
            "for f in \$(ls -t $dir/tombstone_* 2>/dev/null); do " +
            // Proto tombstones are skipped; the text ones carry the same crash.
            "case \"\$f\" in *.pb) continue;; esac; " +
            "out=; [ -z \"\$(find \$f -mmin -$windowMinutes 2>/dev/null)\" ] && out=1; " +
            "if ! grep -qaiE 'system_server|pelrotia|libpine|canyie|gearhead' \$f; then " +
            "[ -n \"\$out\" ] && { o=\$((o + 1)); [ \$o -ge 8 ] && { capped=1; break; }; }; " +
            "continue; fi; " +
            "if [ -n \"\$out\" ]; then echo \"-- \$f (older than the ${windowMinutes / 60}h evidence window)\"; " +
            "else echo \"-- \$f\"; fi; " +
            "awk '${DropboxTriage.ABORT_MESSAGE_END_AWK}' \$f; " +
            "grep -aE 'Timestamp:|Cmdline:|^signal [0-9]|Abort message:|canyie|pelrotia|libpine|libkmcore| #[0-9]+ pc ' \$f | head -17; " +
            "grep -am1 -e '$FAULT_ADDRESS_LINE_PATTERN' \$f; n=\$((n + 1)); [ \$n -ge 2 ] && break; done; " +
            "[ -n \"\$capped\" ] && [ \"\$n\" -gt 0 ] && echo \"-- (stopped scanning older tombstones after 8 non-matching ones)\"; true"
        )
    }
}
