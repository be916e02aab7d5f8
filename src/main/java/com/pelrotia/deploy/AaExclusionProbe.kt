package com.pelrotia.deploy

import java.util.Base64

/**
 * Whether the root setup excludes the Android Auto process from Zygisk modules, and how sure
 * we are.
 *
 * Read from the device's effective state. A denylist implementation we do not recognise is
 * [`Verdict.Unknown`], never a verdict either way.
 *
 * Needs root.
 */
object AaExclusionProbe {

    /**
     * SESSION_PROCESSES and the APatch row filter are both built from this name.
     */
    private const val AA_PKG = "com.google.android.projection.gearhead"

    /**
     * The processes where Android Auto's session lives. A listing that misses one of them still
     * loads modules into it.
     */
    internal val SESSION_PROCESSES = listOf(
        "$AA_PKG:car",
        "$AA_PKG:projection",
    )

    /** Raw facts gathered in one round trip; parsed and judged by pure functions below. */
    data class Facts(
        val magiskVersion: String? = null,
        /**
         * Exit code of `magisk --denylist status` (0 enforced, 1 not enforced), or null when
         * Magisk is absent or the output could not be read.
         */
        val magiskEnforceRc: Int? = null,
        /** Magisk's built-in Zygisk is enabled. Null when the setting is not known. */
        val magiskBuiltinZygisk: Boolean? = null,
        /** Processes Magisk's DenyList holds for Android Auto. */
        val magiskListed: List<String> = emptyList(),
        /** Did the Magisk database answer at all; false means Magisk facts are unknown. */
        val magiskAnswered: Boolean = true,
        val zygiskNext: ZygiskNextFacts? = null,
        val reZygiskEnabled: Boolean = false,
        val aaUid: Int? = null,
        /** KernelSU's allowlist decision on unmounting modules for Android Auto's uid. */
        val ksuUmount: KsuUmount? = null,
        /**
         * Android Auto's APatch `package_config` rows as `package,exclude,allow,uid`.
         * Null when the file was not found.
         */
        val apatchRows: List<String>? = null,
        val shamikoEnabled: Boolean = false,
        val shamikoWhitelist: Boolean = false,
    )

    /** What the installed zygisksu module reports about itself and its denylist. */
    data class ZygiskNextFacts(
        val name: String,
        val version: String,
        val enabled: Boolean,
        val enforce: Int?,   // 0 off, 1 on, 2 umount-only
        val policy: Int?,    // 1 may cover apps without root
        val status: String?, // "DE" | "UM" | null
    ) {
        /** True when the module's name, spaces ignored, names Zygisk Next. */
        fun isZygiskNext(): Boolean =
            name.replace(" ", "").contains("zygisknext", ignoreCase = true)
    }

    /** How the Android Auto process would be treated by the runtime that actually loads modules. */
    sealed interface Verdict {
        /**
         * A human-readable reason, shown after the verdict label.
         */
        val detail: String

        /** Modules are not loaded for Android Auto. */
        data class Excluded(val reason: Reason, override val detail: String) : Verdict

        /** Excluded from some of Android Auto's session processes, but loaded into others. */
        data class PartlyExcluded(override val detail: String) : Verdict

        /**
         * Modules are loaded for every Android Auto session process.
         */
        data class NotExcluded(override val detail: String) : Verdict

        /** Checked, but no complete answer exists. Never rendered as "excluded". */
        data class Unknown(override val detail: String) : Verdict
    }

    /** The rule that excludes Android Auto; [documentedOnly] marks a rule known only from documentation. */
    enum class Reason(val documentedOnly: Boolean) {
        /**
         * MAGISK_DENYLIST is the only reason not flagged as documented-only.
         */
        MAGISK_DENYLIST(false),
        ZYGISK_NEXT_DENYLIST(true),
        ZYGISK_NEXT_KSU_UMOUNT(true),
        ZYGISK_NEXT_APATCH_EXCLUDE(true),
    }

    // ---- judgment ----

    fun verdict(root: RootEnv.RootManager): Verdict =
        judge(root, parse(Su.sh(probeCommand())))

    /** Gather the exclusion facts in one round trip and render them: the verdict first, then the evidence. */
    fun collect(root: RootEnv.RootManager): List<Pair<String, String>> =
        render(root, parse(Su.sh(probeCommand())))

    /** The verdict line and one line of the facts it rests on, each block reported on its own. */
    internal fun render(root: RootEnv.RootManager, f: Facts): List<Pair<String, String>> {
        // The judgment runs again here on the same facts, so verdict() and collect() agree for the
        // same probe output.
        val verdict = when (val v = judge(root, f)) {
            is Verdict.Excluded -> "EXCLUDED (${v.reason}" +
                (if (v.reason.documentedOnly) ", documented rule" else "") + "): ${v.detail}"
            is Verdict.PartlyExcluded -> "partly excluded: ${v.detail}"
            is Verdict.NotExcluded -> "not excluded: ${v.detail}"
            is Verdict.Unknown -> "unknown: ${v.detail}"
        }
        val out = mutableListOf<String>()
        // The Magisk line appears only when a status code was read.
        f.magiskEnforceRc?.let { rc ->
            val database = if (f.magiskAnswered) {
                val builtin = when (f.magiskBuiltinZygisk) {
                    true -> "1"
                    false -> "0"
                    null -> "unset"
                }
                val listed = processLabels(f.magiskListed, ",").ifEmpty { "none" }
                "zygisk=$builtin listed=$listed"
            } else {
                "database unanswered"
            }
            out += "magisk ${f.magiskVersion ?: "?"} denylist rc=$rc $database"
        }
        f.zygiskNext?.let { zn ->
            out += "zygisksu '${zn.name}' ${zn.version} enabled=${if (zn.enabled) 1 else 0} " +
                "enforce=${zn.enforce ?: "?"} policy=${zn.policy ?: "?"} status=${zn.status ?: "?"}"
        }
        if (f.reZygiskEnabled) out += "rezygisk enabled"
        f.ksuUmount?.let {
            out += when (it) {
                is KsuUmount.Decided ->
                    "ksu uid=${f.aaUid} umount=${it.umount} (${it.source})"
                is KsuUmount.Unreadable -> "ksu allowlist unreadable: ${it.why}"
            }
        }
        // The uid shows "?" when unknown, and rows=0 means the file exists without an AA entry.
        f.apatchRows?.let { out += "apatch rows=${it.size} uid=${f.aaUid ?: "?"}" }
        // Shamiko is always reported; an absent key reads as 0.
        out += "shamiko enabled=${if (f.shamikoEnabled) 1 else 0} whitelist=${if (f.shamikoWhitelist) 1 else 0}"
        // Always exactly two pairs, with the facts joined by " | ".
        return listOf("AA exclusion" to verdict, "Exclusion facts" to out.joinToString(" | "))
    }

    internal fun judge(root: RootEnv.RootManager, f: Facts): Verdict {
        val (runtime, why) = runtimeOf(root, f)
        return when (runtime) {
            null -> Verdict.Unknown(why)
            Runtime.MAGISK_BUILTIN -> judgeMagiskBuiltin(f)
            // The !! cannot throw, because runtimeOf returns ZYGISK_NEXT only when zygiskNext is
            // non-null and enabled.
            Runtime.ZYGISK_NEXT -> judgeZygiskNext(root, f.zygiskNext!!, f)
            // For ReZygisk, no listing is consulted.
            Runtime.REZYGISK -> Verdict.NotExcluded(
                "ReZygisk loads modules into every app; its exclusion only unmounts",
            )
        }
    }

    /**
     * The runtime that loads modules, or the reason none can be named. Conflicting or unknown
     * enablement is `Unknown`, never a verdict.
     */
    internal fun runtimeOf(root: RootEnv.RootManager, f: Facts): Pair<Runtime?, String> {
        // Magisk's daemon answered the denylist status query.
        val magiskDaemon = f.magiskEnforceRc == 0 || f.magiskEnforceRc == 1
        // This check comes before any Magisk-specific one. Only exit codes 0 and 1 mean the daemon
        // answered; any other code or a missing value counts as no daemon.
        if (root != RootEnv.RootManager.MAGISK && magiskDaemon) {
            return null to ("Magisk's daemon answers on a device detected as $root, and more than one " +
                "root implementation defeats exclusion rules")
        }
        if (root == RootEnv.RootManager.MAGISK) {
            // A null version becomes empty and matches neither fork name.
            val v = f.magiskVersion.orEmpty()
            // Those forks may invert the denylist.
            if (v.contains("kitsune", ignoreCase = true) || v.contains("delta", ignoreCase = true)) {
                // Unknown wins here even when built-in Zygisk is on.
                return null to "Magisk ${f.magiskVersion} is a fork whose DenyList may be inverted"
            }
        }
        // On Magisk an unanswered database cannot be read as "off".
        if (root == RootEnv.RootManager.MAGISK && !f.magiskAnswered) {
            // On Magisk, an unanswered database outranks every runtime check below.
            return null to ("Magisk's database did not answer, so neither its Zygisk setting nor its " +
                "DenyList is known")
        }
        // Only an explicit true selects built-in Zygisk. False or unset falls through to the
        // module runtimes.
        if (root == RootEnv.RootManager.MAGISK && f.magiskBuiltinZygisk == true) {
            return Runtime.MAGISK_BUILTIN to "Magisk's built-in Zygisk is on"
        }
        // A disabled zygisksu module is ignored entirely.
        val znEnabled = f.zygiskNext?.takeIf { it.enabled }
        // The conflict is checked before the module name, so any enabled zygisksu module alongside
        // ReZygisk is Unknown.
        if (znEnabled != null && f.reZygiskEnabled) {
            return null to "both Zygisk Next and ReZygisk are enabled"
        }
        if (znEnabled != null && znEnabled.isZygiskNext()) return Runtime.ZYGISK_NEXT to "Zygisk Next is enabled"
        if (znEnabled != null) {
            return null to "the enabled zygisksu module is '${znEnabled.name}', whose rules are not known"
        }
        // Reached only when no zygisksu module is enabled.
        if (f.reZygiskEnabled) return Runtime.REZYGISK to "ReZygisk is enabled"
        // The collected fields must not turn into a verdict about a runtime nobody enabled.
        return null to "no Zygisk runtime with known exclusion rules is enabled"
    }

    /** The Zygisk runtime that loads modules. */
    enum class Runtime { MAGISK_BUILTIN, ZYGISK_NEXT, REZYGISK }

    /**
     * Readable names of Android Auto's processes: the main process is "main", a sandboxed
     * process `$AA_PKG:<name>` is shown as `:<name>`.
     */
    internal fun processLabels(processes: List<String>, separator: String): String =
        processes.joinToString(separator) { p ->
            if (p == AA_PKG) "main"
            else if (p.startsWith("$AA_PKG:")) p.removePrefix(AA_PKG) else p
        }

    /** "Excluded" only when the listing covers every session process. */
    private fun denyListVerdict(listed: List<String>, reason: Reason, rule: String): Verdict {
        val listedNames = processLabels(listed, ", ")
        // Processes are compared as full names, and extra listed processes do not matter. Listed
        // [AA_PKG, "$AA_PKG:car"] leaves ":projection" uncovered and gives PartlyExcluded.
        val uncovered = SESSION_PROCESSES.filter { it !in listed }
        // An empty listing is checked first; otherwise every session process would be uncovered
        // and it would read as PartlyExcluded.
        if (listed.isEmpty()) {
            return Verdict.NotExcluded("$rule, but Magisk's DenyList does not list Android Auto")
        }
        if (uncovered.isEmpty()) {
            return Verdict.Excluded(reason, "$rule, and Magisk's DenyList lists Android Auto's $listedNames")
        }
        return Verdict.PartlyExcluded(
            "$rule, and Magisk's DenyList lists Android Auto's ${listedNames}, but not " +
                "${processLabels(uncovered, ", ")}, which still load modules",
        )
    }

    /**
     * A missing rc or any code other than 0 or 1 lands in the else branch.
     */
    private fun judgeMagiskBuiltin(f: Facts): Verdict = when (f.magiskEnforceRc) {
        0 -> denyListVerdict(f.magiskListed, Reason.MAGISK_DENYLIST, "Magisk enforces its DenyList")
        1 -> Verdict.NotExcluded(
            if (f.magiskListed.isEmpty()) "Magisk does not enforce its DenyList, which does not list Android Auto"
            else "Magisk does not enforce its DenyList, so the listed ${processLabels(f.magiskListed, ", ")} still load modules",
        )
        else -> Verdict.Unknown("Magisk's DenyList status is unreadable (rc=${f.magiskEnforceRc})")
    }

    private fun judgeZygiskNext(
        root: RootEnv.RootManager,
        zn: ZygiskNextFacts,
        f: Facts,
    ): Verdict {
        // parse drops values outside 0..2, so an out-of-range value is also Unknown here.
        val enforce = zn.enforce
            ?: return Verdict.Unknown("Zygisk Next's denylist policy is unreadable")
        if (enforce == 0) return Verdict.NotExcluded("Zygisk Next's denylist is off")
        // With enforce 2, the uncovered processes still load modules.
        if (enforce == 2) {
            // Umount-only enforcement leaves modules loaded.
            return Verdict.NotExcluded("Zygisk Next's denylist only unmounts, so modules still load")
        }
        // From here on enforce is 1.
        return when (root) {
            RootEnv.RootManager.MAGISK -> {
                // With policy=1 an empty DenyList does not settle whether Android Auto is covered.
                if (f.magiskListed.isEmpty() && zn.policy == 1) {
                    return Verdict.Unknown(
                        "Zygisk Next enforces its denylist with policy=1, which per its 1.3.0 " +
                            "notes may cover apps without root; Magisk's DenyList does not list " +
                            "Android Auto",
                    )
                }
                denyListVerdict(f.magiskListed, Reason.ZYGISK_NEXT_DENYLIST, "Zygisk Next enforces its denylist")
            }
            // Under KernelSU, the allowlist's umount bit for Android Auto decides.
            RootEnv.RootManager.KERNELSU -> when (val u = f.ksuUmount) {
                is KsuUmount.Decided -> if (u.umount) {
                    Verdict.Excluded(
                        Reason.ZYGISK_NEXT_KSU_UMOUNT,
                        "Zygisk Next enforces its denylist, and KernelSU unmounts modules for Android Auto (${u.source})",
                    )
                } else {
                    Verdict.NotExcluded(
                        "Zygisk Next enforces its denylist, but KernelSU does not unmount modules for Android Auto (${u.source})",
                    )
                }
                is KsuUmount.Unreadable ->
                    Verdict.Unknown("Zygisk Next enforces its denylist; KernelSU's allowlist is unreadable: ${u.why}")
                // Null means the probe printed no ksu_allowlist line, i.e. the file was absent.
                null ->
                    Verdict.Unknown("Zygisk Next enforces its denylist; KernelSU's allowlist was not found")
            }
            // Under APatch, Android Auto's package_config row decides.
            RootEnv.RootManager.APATCH -> apatchVerdict(f)
            else -> Verdict.Unknown("Zygisk Next enforces its denylist on a root implementation it may not read")
        }
    }

    private fun apatchVerdict(f: Facts): Verdict {
        val rows = f.apatchRows
            ?: return Verdict.Unknown(
                "Zygisk Next enforces its denylist; APatch's package_config was not found",
            )
        val uid = f.aaUid
            ?: return Verdict.Unknown("Zygisk Next enforces its denylist; Android Auto's uid is unknown")
        // Only the first row whose uid column parses and equals AA's uid counts. A row with an
        // unparseable uid never matches.
        val row = rows.firstOrNull { apatchRowUid(it) == uid }
            ?: return Verdict.NotExcluded(
                "Zygisk Next enforces its denylist, but APatch has no entry for Android Auto's uid $uid",
            )
        return when (val mode = apatchExcluded(row)) {
            true -> Verdict.Excluded(
                Reason.ZYGISK_NEXT_APATCH_EXCLUDE,
                "Zygisk Next enforces its denylist, and APatch excludes Android Auto",
            )
            false -> Verdict.NotExcluded("Zygisk Next enforces its denylist, but APatch does not exclude Android Auto")
            null -> Verdict.Unknown("Zygisk Next enforces its denylist; APatch's entry for Android Auto is unreadable")
        }
    }

    // ---- parsing ----

    internal fun parse(raw: String): Facts {
        val kv = raw.lineSequence().mapNotNull { line ->
            val i = line.indexOf('=')
            // A line with no '=' or an empty key is skipped. Only the first '=' splits, so values
            // may contain '='.
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1).trim()
        }.groupBy({ it.first }, { it.second })
        // When a key repeats, the first value wins.
        fun one(key: String): String? = kv[key]?.firstOrNull()
        // Each query is followed by a marker UNION'd in by sqlite itself: the marker reads back
        // exactly when the database answered, so an unanswered query is told apart from a present
        // database with no row.
        fun answered(key: String): List<String>? {
            // Rows come back space-joined, so they are split on spaces here. A missing key means
            // the query never ran and yields null.
            val rows = one(key)?.split(' ')?.filter { it.isNotBlank() } ?: return null
            // Without the marker the database did not answer, and the result is null rather than
            // an empty list. An answered query with no rows gives an empty list.
            if (MAGISK_ANSWERED !in rows) return null
            return rows.filterNot { it == MAGISK_ANSWERED }
        }
        // An empty or non-numeric uid becomes null, which makes both the KernelSU and APatch
        // checks Unknown.
        val aaUid = one("aa_uid")?.toIntOrNull()
        val magiskZyg = answered("magisk_zygisk")
        val magiskList = answered("magisk_listed")
        return Facts(
            // A blank version reads as unknown.
            magiskVersion = one("magisk_version")?.takeIf { it.isNotEmpty() },
            magiskEnforceRc = one("magisk_enforce_rc")?.toIntOrNull(),
            magiskBuiltinZygisk = when (magiskZyg?.firstOrNull()) { "1" -> true; "0" -> false; else -> null },
            magiskListed = magiskList.orEmpty(),
            // Without a Magisk block nothing was asked, so nothing went unanswered.
            magiskAnswered = one("magisk_enforce_rc") == null || (magiskZyg != null && magiskList != null),
            zygiskNext = one("zn_name")?.let { name ->
                ZygiskNextFacts(
                    name = name,
                    version = one("zn_version").orEmpty(),
                    enabled = one("zn_enabled") == "1",
                    enforce = one("zn_enforce")?.toIntOrNull()?.takeIf { it in 0..2 },
                    policy = one("zn_policy")?.toIntOrNull(),
                    status = one("zn_status")?.takeIf { it.isNotEmpty() },
                )
            },
            reZygiskEnabled = one("rz_enabled") == "1",
            aaUid = aaUid,
            ksuUmount = one("ksu_allowlist")?.let { b64 ->
                val bytes = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
                when {
                    // A decode failure is kept apart from a missing file, which leaves ksuUmount
                    // null.
                    bytes == null -> KsuUmount.Unreadable("not base64")
                    // The allowlist is read by uid, so without one it cannot be read.
                    aaUid == null -> KsuUmount.Unreadable("Android Auto's uid is unknown")
                    else -> KsuAllowlist.umountFor(bytes, aaUid)
                }
            },
            apatchRows = if (one("ap_config") == "1") kv["ap_row"].orEmpty() else null,
            shamikoEnabled = one("shamiko_enabled") == "1",
            shamikoWhitelist = one("shamiko_whitelist") == "1",
        )
    }

    /**
     * APatch's `package_config`: `package,exclude,allow,uid`. True when exclude is 1 and allow
     * is 0. Null when the row is malformed or not Android Auto's: an unparseable row cannot be
     * read as "not excluded".
     */
    internal fun apatchExcluded(row: String): Boolean? {
        val cols = row.split(',')
        // Extra columns are ignored. "$AA_PKG,1,0,10123" gives true, "$AA_PKG,1,1,10123" gives
        // false, and "$AA_PKG,x,0,10123" gives null.
        if (cols.size < 4 || cols[0] != AA_PKG) return null
        val exclude = cols[1].trim().toIntOrNull() ?: return null
        val allow = cols[2].trim().toIntOrNull() ?: return null
        return exclude == 1 && allow == 0
    }

    /** The uid column of an APatch row, for matching against AA's uid. */
    internal fun apatchRowUid(row: String): Int? = row.split(',').getOrNull(3)?.trim()?.toIntOrNull()

    // ---- root probe ----

    /**
     * The shell command that prints every fact as `key=value`. The adb directory, magisk command
     * and uid command are parameters so the command can be built for other layouts.
     */
    internal fun probeCommand(
        adbDir: String = "/data/adb",
        magisk: String = "magisk",
        aaUid: String = "stat -c %u /data/data/$AA_PKG",
    ): String {
        // ZygiskNextFacts are read from this module directory.
        val zn = "$adbDir/modules/zygisksu"
        // Each fact prints "key=value"; parse() reads them back. The magisk block is skipped
        // wholesale when the binary is absent.
        fun out(key: String, v: String) = "printf '$key=%s\\n' \"$v\"; "
        // cut -f2- keeps any '=' inside the value, and -m1 takes only the first matching line.
        fun prop(key: String) = "\$(grep -m1 '^$key=' \"$zn/module.prop\" 2>/dev/null | cut -d= -f2-)"
        // At most 16 bytes are read and spaces, CR and LF are stripped, so "1\n" reads as "1".
        fun number(path: String) = "\$(head -c 16 \"$path\" 2>/dev/null | tr -d ' \\r\\n')"
        fun enabled(dir: String) = "\$(${moduleEnabledTest(dir)} && echo 1 || echo 0)"
        // The marker row is a UNION ALL, so it takes its column name from the first SELECT and
        // comes back as "$col=#answered" with the real rows. sed keeps only "$col=" lines, and tr
        // joins them with spaces into one key=value line.
        fun query(key: String, sql: String, col: String) =
            out(key, "$(${magisk} --sqlite \"$sql UNION ALL SELECT '$MAGISK_ANSWERED'\" 2>/dev/null | sed -n 's/^$col=//p' | tr '\\n' ' ')")
        return buildString {
            // If the magisk binary is absent, no magisk_ keys are printed. parse then treats
            // Magisk as not asked, not as unanswered.
            append("if command -v ").append(magisk).append(" >/dev/null 2>&1; then ")
            append(out("magisk_version", "\$(${magisk} -v 2>/dev/null)"))
            // out() expands "$?" before printf runs, so the code recorded is that of the denylist
            // status command. Nothing may be placed between the two.
            append(magisk).append(" --denylist status >/dev/null 2>&1; ").append(out("magisk_enforce_rc", "\$?"))
            append(query("magisk_zygisk", "SELECT value FROM settings WHERE key='zygisk'", "value"))
            append(query("magisk_listed", "SELECT process FROM denylist WHERE package_name='$AA_PKG'", "process"))
            append("fi; ")
            // Without module.prop no zn_ keys are printed, and zygiskNext stays null.
            append("if [ -f \"$zn/module.prop\" ]; then ")
            append(out("zn_name", prop("name")))
            append(out("zn_version", prop("version")))
            append(out("zn_enabled", enabled(zn)))
            append(out("zn_enforce", number("$adbDir/zygisksu/denylist_enforce")))
            append(out("zn_policy", number("$adbDir/zygisksu/denylist_policy")))
            // The status is the first "DE]" or "UM]" token in the description, without the
            // bracket.
            append(out("zn_status", "\$(grep -m1 '^description=' \"$zn/module.prop\" 2>/dev/null | grep -oE '(DE|UM)\\]' | head -1 | tr -d ']')"))
            append("fi; ")
            append(out("rz_enabled", enabled("$adbDir/modules/rezygisk")))
            // If stat fails, the value is empty and parse turns it into a null uid.
            append(out("aa_uid", "\$($aaUid 2>/dev/null)"))
            // KernelSU's binary allowlist travels as one base64 line and is decoded in the app.
            append("if [ -f \"$adbDir/ksu/.allowlist\" ]; then ")
            // The read is capped at KSU_ALLOWLIST_READ_BYTES, and base64's line wrapping is
            // removed so the value stays on one line. echo ends that line.
            append("printf 'ksu_allowlist='; head -c $KSU_ALLOWLIST_READ_BYTES \"$adbDir/ksu/.allowlist\" 2>/dev/null | base64 | tr -d '\\n'; echo; fi; ")
            append("if [ -f \"$adbDir/ap/package_config\" ]; then ")
            // ap_config=1 is printed whenever the file exists. A file with no AA row then gives an
            // empty list, not null, and the verdict is NotExcluded rather than Unknown.
            append("printf 'ap_config=1\\n'; grep '^$AA_PKG,' \"$adbDir/ap/package_config\" 2>/dev/null | ")
            append("sed 's/^/ap_row=/'; fi; ")
            // Shamiko's enable state and whitelist flag file.
            append(out("shamiko_enabled", enabled("$adbDir/modules/zygisk_shamiko")))
            // This is the last command, so it has no trailing "; ".
            append("printf 'shamiko_whitelist=%s\\n' \"\$([ -e \"$adbDir/shamiko/whitelist\" ] && echo 1 || echo 0)\"")
        }
    }

    /** Byte cap for the KernelSU allowlist dump. */
    private const val KSU_ALLOWLIST_READ_BYTES = 1_048_576

    /** Marker row each Magisk database query appends; it reads back only when the database answered. */
    internal const val MAGISK_ANSWERED = "#answered"
}
