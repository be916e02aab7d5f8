package com.pelrotia.deploy

import com.pelrotia.coreapi.KmLog
import java.util.Locale

/**
 * Diagnostics section for framework crash records kept in the OS dropbox.
 *
 * ## The truncation rule (every bound says which part of which entry survives)
 *
 *  - The census keeps the newest tags and drops the OLDEST tag lines when the budget runs out
 *    ([TRUNCATE_CENSUS]) - `tag xcount (windowNh=..., newest=..., oldest=...)`, sorted newest-first.
 *  - Crash excerpts keep the HEAD of each entry ([TRUNCATE_CRASH_HEAD]): a native crash names its
 *    cause within the first lines.
 *  - ANR payloads are a full-device thread dump, so for ANR entries only the header line is shown.
 */
object DropboxTriage {

    private const val TAG = "KM_DropboxTriage"

    /** Where the OS keeps framework crash/ANR records. */
    const val DROPBOX_DIR = "/data/system/dropbox"

    /** Entries whose name epoch is at most this old count as in-window. */
    const val WINDOW_MS = 12L * 3_600_000L

    /** Total character budget of the census and the excerpt section together. */
    const val MAX_DROPBOX_CHARS = 4200

    /** Census-internal budget before the excerpt section even starts. */
    private const val CENSUS_BUDGET_CHARS = 900

    /** Most candidate entries whose headers are probed in one root shell call. */
    const val MAX_CANDIDATES = 40

    /**
     * Probe slots kept for system_tombstone entries when present, so a flood of other crash tags
     * cannot crowd them out; the rest of the budget goes to recency.
     */
    const val TOMBSTONE_PROBE_FLOOR = 8

    /** At most this many crash payloads are printed as excerpts. */
    const val MAX_EXTRACT_ENTRIES = 4

    /** Estimated size of one excerpt, used to derive how many entries fit the budget. */
    private const val PER_ENTRY_CHARS = 750

    /** Literal truncation rules surfaced in the section. */
    const val TRUNCATE_CENSUS = "newest tags kept, oldest tag lines dropped"
    const val TRUNCATE_CRASH_HEAD =
        "head kept on purpose - a native crash names its cause in the first lines"

    // Sentinels tell a readable listing, an unreadable directory and a shell that printed nothing
    // apart, so command-error text can never be parsed as entries.
    private const val SENTINEL_LISTED = "(dropbox-listed)"
    private const val SENTINEL_UNREADABLE = "(dropbox-unreadable)"

    /**
     * The listed sentinel is echoed after ls whether or not ls succeeded, so a readable directory
     * with a failing ls parses as OK with zero entries. Output with neither sentinel means the
     * shell printed nothing usable.
     */
    internal fun listCommand(): String = "if [ -r $DROPBOX_DIR ]; then ls -1 $DROPBOX_DIR 2>/dev/null; " +
        "echo '$SENTINEL_LISTED'; else echo '$SENTINEL_UNREADABLE'; fi"

    internal fun ageLabel(nowMs: Long, epochMs: Long): String {
        // Unknown ages get a label instead of a number, so a bad epoch cannot produce a huge age.
        if (!ageKnown(epochMs, nowMs)) return "age unknown"
        val d = nowMs - epochMs
        return when {
            // Integer division truncates, so 59_999 ms reads "59s ago".
            d < 60_000L -> "${d / 1000}s ago"
            d < 3_600_000L -> "${d / 60_000}m ago"
            d < 86_400_000L -> "${d / 3_600_000}h ago"
            else -> "${d / 86_400_000}d ago"
        }
    }

    data class DropboxEntry(
        val name: String,
        val tag: String,
        val epochMs: Long,
        val readable: Boolean,
        val process: String = "",
        val headline: String = "",
        val bytes: Long = 0,
    )

    /** Tags this section triages: system tombstones and crash, native crash, ANR and watchdog tags. */
    internal fun isInterestingTag(tag: String): Boolean {
        /**
         * Locale.ROOT keeps lowercasing independent of the device locale.
         */
        val t = tag.lowercase(Locale.ROOT)
        return t == "system_tombstone" ||
            t.endsWith("_crash") || t.endsWith("_native_crash") ||
            t.endsWith("_anr") || t.endsWith("_watchdog")
    }

    /** ANR records embed a full-device thread dump, so ANR gets the summary line only. */
    internal fun needsPayloadExcerpt(tag: String): Boolean =
        !tag.lowercase(Locale.ROOT).endsWith("_anr")

    const val PROCESS_PATTERN = "^(Process|Cmdline):"

    const val SUBJECT_PATTERN = "^Subject:"

    /** A process is ours when it equals one of [identities] or is an `identity:` subprocess of one. */
    internal fun isOurProcess(process: String, identities: Set<String>): Boolean =
        identities.any { id -> process == id || process.startsWith("$id:") }

    /** Index entries whose process is ours. */
    internal fun attributedToUs(indexed: List<DropboxEntry>, identities: Set<String>): List<DropboxEntry> =
        indexed.filter { isOurProcess(it.process, identities) }

    /**
     * A record's process name may be shown as it is when it is blank, ours, a path, or has no
     * package-like dot; other app package names stay hidden.
     */
    internal fun isNameDisclosable(process: String, identities: Set<String>): Boolean =
        process.isBlank() || isOurProcess(process, identities) ||
            process.startsWith("/") || !process.contains('.') || process.contains('/')

    /** Non-disclosable names become `<other app>` - presence is evidence, the name is not. */
    internal fun disclosableName(process: String, identities: Set<String>): String = when {
        // A blank process is shown as "(unknown)".
        isNameDisclosable(process, identities) -> process.ifBlank { "(unknown)" }
        else -> "<other app>"
    }

    /**
     * Cuts [text] to [maxChars], ending it with a marker that states how many chars were dropped
     * and why.
     */
    internal fun capExtract(text: String, maxChars: Int, reason: String): String {
        if (text.length <= maxChars) return text
        val marker = "\n... [truncated ${text.length - maxChars} chars; $reason]"
        // When maxChars is at least the marker length, the result is exactly maxChars long. A
        // smaller maxChars keeps no text, only the marker.
        return text.take((maxChars - marker.length).coerceAtLeast(0)) + marker
    }

    /**
     * One line per tag, the tag with the newest entry first: count, whether it is binary, the
     * in-window count and the newest/oldest age.
     */
    internal fun census(all: List<DropboxEntry>, nowMs: Long, windowMs: Long): List<String> =
        all.groupBy { it.tag }.entries
            .sortedWith(compareByDescending<Map.Entry<String, List<DropboxEntry>>> { group ->
                group.value.maxOf { it.epochMs }
            }.thenBy { it.key })
            .map { (tag, es) ->
                val fresh = es.count { withinWindow(it, nowMs, windowMs) }
                // A tag is marked binary only when none of its entries is a .txt file.
                val nb = if (es.any { it.readable }) "" else " binary, not read"
                "$tag x${es.size}$nb (window${windowMs / 3_600_000L}h=$fresh, " +
                    "newest=${ageLabel(nowMs, es.maxOf { it.epochMs })}, " +
                    "oldest=${ageLabel(nowMs, es.minOf { it.epochMs })})"
            }

    /**
     * Lines of a crash payload that may appear in an excerpt: header fields, signal and abort
     * lines, exception and frame lines of known packages, our library names and native frames.
     */
    const val EXCERPT_PATTERN = "^(Process|Cmdline|Subject|Build|PID|UID|Flags):" +
        "|signal [0-9]" +
        "|Abort message:" +
        "|backtrace:" +
        "|^[A-Za-z0-9_.$]+(Exception|Error)(:|$)" +
        "|^[ \t]*Caused by: [A-Za-z0-9_.$]+(Exception|Error)(:|$)" +
        "|^[ \t]+at (java\\.|kotlin\\.|android\\.|com\\.android\\.|com\\.google\\.android\\.projection\\.gearhead\\.|com\\.pelrotia\\.|top\\.canyie\\.pine\\.)" +
        "|pelrotia|libpine|canyie|libkmcore|#[0-9][0-9] pc "

    /**
     * This is the same pattern the shell grep uses, so the Kotlin check and the shell filter
     * accept the same lines.
     */
    private val EXCERPT_LINE_RE = EXCERPT_PATTERN.toRegex()

    /** A Java throwable line: group 1 is the (possibly `Caused by: `) type, group 2 its message. */
    private val JAVA_THROWABLE_LINE_RE = Regex("^([ \\t]*(?:Caused by: )?[A-Za-z0-9_.$]+(?:Exception|Error)):(.*)$")

    /** Keeps the exception type of a throwable line and redacts its message; other lines pass unchanged. */
    internal fun sanitizeExcerptLine(line: String): String =
        JAVA_THROWABLE_LINE_RE.matchEntire(line)?.let {
            "${it.groupValues[1]}: <message redacted>"
        } ?: line

    /**
     * awk program that finds where a quoted, possibly multi-line `Abort message:` ends: the last
     * line ending in a quote before the register dump, `backtrace:` or `Extra crash detail:`.
     * It also reports a message with no closing quote, one still open after 2000 lines, and one the
     * read stopped in; printed lines are cut to 300 characters.
     */
    internal val ABORT_MESSAGE_END_AWK: String = listOf(
        "BEGIN { q = sprintf(\"%c\", 39) }",
        "function cut(s) { return length(s) > 300 ? substr(s, 1, 300) \"...(cut)\" : s }",
        "d { next }",
        "!m && index(\$0, \"Abort message: \" q) == 1 { m = 1 }",
        "m && n > 0 && (" +
            "\$0 ~ /^ +(x0|r0|rax|eax|pc) / || " +
            "index(\$0, \"backtrace:\") == 1 || " +
            "index(\$0, \"Extra crash detail: \") == 1) " +
            "{ if (last > 1) print \"Abort message ends at line \" last \": \" cut(lastLine); " +
            "else if (last == 0) print \"Abort message: no line ending in a quote before the registers\"; " +
            "d = 1; next }",
        "m { n++; if (substr(\$0, length(\$0), 1) == q) { last = n; lastLine = \$0 }; " +
            "if (n >= 2000) { print \"Abort message: no registers within 2000 lines\"; d = 1 } }",
        "END { if (m && !d) { if (last > 1) print \"Abort message: the read stopped before the registers; the last line ending in a quote is line \" last \": \" cut(lastLine); " +
            "else if (last == 0) print \"Abort message: still open after \" n \" lines where the read stopped\" } }",
    ).joinToString("; ")

    /**
     * Shell command that prints, for each readable non-ANR entry of ours, its name, the
     * Abort-message end report and at most 14 allowed lines of its first 400 lines.
     */
    internal fun excerptCommand(entries: List<DropboxEntry>, identities: Set<String>): String {
        // Only entries that are ours and whose names match the entry grammar reach the shell.
        val safe = entries.filter {
            // The parseEntryName check limits names to letters, digits, '_', '@' and '.', so no
            // name can close the single quotes around it in the shell text. ANR entries and
            // entries that are not ours never reach the payload read.
            it.readable && needsPayloadExcerpt(it.tag) && isOurProcess(it.process, identities) &&
                parseEntryName(it.name) != null
        }.map { it.name }
        if (safe.isEmpty()) return ""
        val files = safe.joinToString(" ") { "'$DROPBOX_DIR/$it'" }
        return "for f in $files; do [ -f \"\$f\" ] || continue; echo \"== \${f##*/}\"; " +
            "case \"\$f\" in *.gz) zcat \"\$f\" 2>/dev/null | head -400;; *) head -400 \"\$f\" 2>/dev/null;; esac " +
            "| awk '$ABORT_MESSAGE_END_AWK'; " +
            "case \"\$f\" in *.gz) zcat \"\$f\" 2>/dev/null | head -400;; *) head -400 \"\$f\" 2>/dev/null;; esac " +
            "| grep -aE '$EXCERPT_PATTERN' | head -14; " +
            "done; true"
    }

    internal fun excerptLineAllowed(line: String): Boolean = EXCERPT_LINE_RE.containsMatchIn(line)

    /** Lines read from the head of each candidate when probing its Process/Cmdline and Subject headers. */
    const val HEADER_PROBE_LINES = 60

    /** The patterns that the shell probe uses, so both accept the same header lines. */
    private val PROCESS_RE = PROCESS_PATTERN.toRegex()
    private val SUBJECT_RE = SUBJECT_PATTERN.toRegex()
    private val ENTRY_NAME = "^([A-Za-z0-9_]+)@([0-9]+)\\.(txt|dat)(\\.gz)?$".toRegex()

    /**
     * Only the leading field label and the spaces after it are removed; the value is kept.
     */
    private val HEADER_PREFIX = "^(Process|Cmdline|Subject):\\s*".toRegex()

    /**
     * Shell command that prints `name|bytes|process line|subject line` for each readable candidate,
     * taking the header lines from its first [HEADER_PROBE_LINES] lines.
     */
    internal fun headerProbeCommand(entries: List<DropboxEntry>): String {
        // Names are checked against the entry grammar again here, so quoting holds even for
        // entries built elsewhere. .dat entries are binary and are never probed.
        val names = entries.filter { it.readable && parseEntryName(it.name) != null }.map { it.name }
        if (names.isEmpty()) return ""
        val files = names.joinToString(" ") { "'$DROPBOX_DIR/$it'" }
        // Each header field is the first matching line only, via grep -m1. A file with no match
        // yields an empty field, not a missing one, so the output always has four '|' fields.
        return "for f in $files; do [ -f \"\$f\" ] || continue; " +
            "case \"\$f\" in *.gz) h=\$(zcat \"\$f\" 2>/dev/null | head -$HEADER_PROBE_LINES);; " +
            "*) h=\$(head -$HEADER_PROBE_LINES \"\$f\" 2>/dev/null);; esac; " +
            "p=\$(printf '%s\\n' \"\$h\" | grep -m1 -aE '$PROCESS_PATTERN'); " +
            "s=\$(printf '%s\\n' \"\$h\" | grep -m1 -a '$SUBJECT_PATTERN'); " +
            "b=\$(wc -c < \"\$f\" 2>/dev/null); " +
            "printf '%s|%s|%s|%s\\n' \"\${f##*/}\" \"\$b\" \"\$p\" \"\$s\"; done; true"
    }

    /** True when entries were probed and none of them yielded a Process/Cmdline header. */
    internal fun headerProbeLooksBroken(indexed: List<DropboxEntry>): Boolean =
        indexed.isNotEmpty() && indexed.all { it.process.isBlank() }

    data class Listing(
        val status: ListingStatus,
        val entries: List<DropboxEntry>,
        val unparsed: Int,
    )

    enum class ListingStatus { OK, UNREADABLE, NO_OUTPUT }

    internal fun parseEntryName(name: String): DropboxEntry? {
        val m = ENTRY_NAME.matchEntire(name) ?: return null
        // toLongOrNull turns a digit run too long for a Long into an unparsed name instead of an
        // exception.
        val t = m.groupValues[2].toLongOrNull() ?: return null
        return DropboxEntry(
            name = name,
            tag = m.groupValues[1],
            epochMs = t,
            readable = m.groupValues[3] == "txt",
        )
    }

    internal fun parseListing(raw: String): Listing {
        val lines = raw.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
        // Unreadable wins when both sentinels appear, so a failed test is never read as a listing.
        if (lines.any { it == SENTINEL_UNREADABLE }) return Listing(ListingStatus.UNREADABLE, emptyList(), 0)
        if (lines.any { it == SENTINEL_LISTED }) {
            // Every non-sentinel line counts: shell noise that is not in tag@epoch form lands in
            // unparsed rather than in entries.
            val names = lines.filter { it != SENTINEL_LISTED }
            val parsed = names.mapNotNull(::parseEntryName)
            return Listing(ListingStatus.OK, parsed, names.size - parsed.size)
        }
        return Listing(ListingStatus.NO_OUTPUT, emptyList(), 0)
    }

    private fun stripHeaderPrefix(raw: String): String = raw.trim().replace(HEADER_PREFIX, "").trim()

    /** One pipe-separated line per entry - name, byte size, then the process/subject lines whose
     *  prefixes [stripHeaderPrefix] removes. */
    internal fun parseIndexLine(line: String): DropboxEntry? {
        // With limit 4, any '|' inside the subject line stays in the headline. A line with fewer
        // than three fields is rejected, and a missing fourth field gives an empty headline.
        val f = line.split("|", limit = 4)
        if (f.size < 3) return null
        val base = parseEntryName(f[0].trim()) ?: return null
        // A byte count that does not parse, such as an empty wc result, becomes 0.
        return base.copy(bytes = f[1].trim().toLongOrNull() ?: 0L,
            process = stripHeaderPrefix(f[2]), headline = stripHeaderPrefix(f.getOrElse(3) { "" }))
    }

    /** First Process/Cmdline and Subject lines within the first [maxLines] lines of [text]; empty when absent. */
    internal fun probeHeaderFields(text: String, maxLines: Int = HEADER_PROBE_LINES): Pair<String, String> {
        // The line limit mirrors the head -HEADER_PROBE_LINES of the shell probe.
        val lines = text.lineSequence().take(maxLines).toList()
        val process = lines.firstOrNull { PROCESS_RE.containsMatchIn(it) } ?: ""
        val subject = lines.firstOrNull { SUBJECT_RE.containsMatchIn(it) } ?: ""
        return process to subject
    }

    // Name epochs come from the device wall clock; an epoch further than this ahead of now
    // counts as an unknown age.
    private const val CLOCK_SKEW_MS = 5L * 60 * 1000

    /**
     * An epoch of 0 or below, or one more than 5 minutes past now, has an unknown age. Example: at
     * now=1_000_000 an epoch up to 1_300_000 still counts as known.
     */
    private fun ageKnown(epochMs: Long, nowMs: Long): Boolean =
        epochMs > 0 && epochMs <= nowMs + CLOCK_SKEW_MS

    /**
     * An entry of unknown age is treated as fresh rather than dropped as old.
     */
    internal fun withinWindow(entry: DropboxEntry, nowMs: Long, windowMs: Long): Boolean =
        // Unknown or future-skewed age fails open to in-window.
        !ageKnown(entry.epochMs, nowMs) || nowMs - entry.epochMs <= windowMs

    /** Newest first by epoch. Up to [protectedFloor] of the [slots] go to system tombstones when
     *  present, more when the other tags cannot fill the rest; the remaining slots go to the
     *  newest other entries. */
    private fun selectProbeCandidatesTiered(
        byEpochDesc: Comparator<DropboxEntry>, protectedFloor: Int,
        interesting: List<DropboxEntry>, slots: Int,
    ): List<DropboxEntry> {
        val sorted = interesting.sortedWith(byEpochDesc)
        val tombstones = sorted.filter { isSystemTombstoneTag(it.tag) }
        val generic = sorted.filterNot { isSystemTombstoneTag(it.tag) }

        // Example with slots=40 and floor=8: with 12 tombstones and 50 other entries, tombstones
        // get min(12, max(8, -10)) = 8 and the others get 32. With only 10 other entries,
        // tombstones get min(12, max(8, 30)) = 12, because the others cannot use the spare slots.
        // A floor above slots is clipped to slots.
        val reservedTombstones = minOf(tombstones.size, maxOf(minOf(protectedFloor, slots), slots - generic.size)).coerceAtLeast(0)
        val genericSlots = (slots - reservedTombstones).coerceAtLeast(0)

        val selectedGeneric = generic.take(minOf(generic.size, genericSlots))
        val selectedTombstones = tombstones.take(reservedTombstones)

        return (selectedGeneric + selectedTombstones).sortedWith(byEpochDesc)
    }

    /**
     * The probe plan: readable interesting-tag candidates are split into in-window and older ones;
     * in-window candidates take the [cap] first and older ones fill the slots left over.
     * [ProbePlan.cappedOut] counts in-window candidates left out by the cap.
     */
    data class ProbePlan(
        val probe: List<DropboxEntry>, val eligible: Int, val cappedOut: Int, val older: Int = 0)

    internal fun selectProbeCandidates(
        all: List<DropboxEntry>, nowMs: Long, windowMs: Long = WINDOW_MS,
        cap: Int = MAX_CANDIDATES, tombstoneFloor: Int = TOMBSTONE_PROBE_FLOOR,
    ): ProbePlan {
        /**
         * The name tie-break makes candidate order deterministic when epochs are equal.
         */
        val byEpochDesc = compareByDescending<DropboxEntry> { it.epochMs }.thenBy { it.name }
        val interesting = all.filter { it.readable && isInterestingTag(it.tag) }
        val (inWindow, older) = interesting.partition { withinWindow(it, nowMs, windowMs) }
        /**
         * In-window candidates are planned against the whole cap before any older entry is
         * considered.
         */
        val probedIn = selectProbeCandidatesTiered(byEpochDesc, tombstoneFloor, inWindow, cap)
        /**
         * Older entries only get the slots the in-window pass left unused; a full in-window pass
         * leaves them 0.
         */
        val olderSample = selectProbeCandidatesTiered(byEpochDesc, tombstoneFloor, older, (cap - probedIn.size).coerceAtLeast(0))
        /**
         * cappedOut counts only in-window candidates; older ones left out are not reported.
         */
        return ProbePlan(probe = probedIn + olderSample, eligible = inWindow.size,
            cappedOut = inWindow.size - probedIn.size, older = olderSample.size)
    }

    /**
     * Whether a tag is a system tombstone, used to partition probe candidates for limited budget protection.
     */
    internal fun isSystemTombstoneTag(tag: String): Boolean {
        return tag.lowercase(Locale.ROOT).startsWith("system_tombstone")
    }

    /**
     * A bounded-payload selection: at most [maxEntries] entries, fewer when [budgetChars] holds fewer
     * [perEntryEstimate]-sized excerpts, newest first and preferring distinct processes. Any
     * remainder is one note, never an argument to exceed the budget.
     */
    data class Selection(val chosen: List<DropboxEntry>, val omittedNote: String?)

    internal fun selectForExtract(
        relevant: List<DropboxEntry>,
        maxEntries: Int = MAX_EXTRACT_ENTRIES,
        budgetChars: Int = MAX_DROPBOX_CHARS - CENSUS_BUDGET_CHARS,
        perEntryEstimate: Int = PER_ENTRY_CHARS,
    ): Selection {
        val newestFirst = relevant.sortedWith(
            compareByDescending<DropboxEntry> { it.epochMs }.thenBy { it.name },
        )
        /**
         * With the defaults, 3300 / 750 = 4 in integer division, so both the entry cap and the
         * budget allow 4 excerpts. A zero or negative estimate skips the division and falls back
         * to maxEntries.
         */
        val fits = if (perEntryEstimate > 0) minOf(maxEntries, budgetChars / perEntryEstimate) else maxEntries
        val quota = fits.coerceAtLeast(0)
        // Distinct processes win over sibling records of one process; entries with a blank
        // process count as distinct per tag. A second pass fills any remaining quota.
        val seen = mutableSetOf<String>()
        /**
         * seen.add returns false for a process already taken, so only the newest entry of each
         * process passes the first pass. A blank process is keyed by tag, so blank entries of
         * different tags stay distinct.
         */
        val chosen = newestFirst
            .filter { seen.add(it.process.ifBlank { "tag:${it.tag}" }) }
            .take(quota).toMutableList()
        /**
         * The second pass tops up the quota with sibling records of processes already chosen,
         * again newest first.
         */
        if (chosen.size < quota) for (entry in newestFirst) {
            if (chosen.size >= quota) break
            if (entry !in chosen) chosen += entry
        }
        /**
         * Entries appended by the second pass can be newer than ones already chosen, so the list
         * is sorted again. The name tie-break keeps equal epochs in a fixed order.
         */
        chosen.sortWith(compareByDescending<DropboxEntry> { it.epochMs }.thenBy { it.name })
        /**
         * Example: 6 relevant entries with 4 chosen give the note "2 older matching entry(ies)
         * omitted...".
         */
        val omitted = relevant.size - chosen.size
        val note = when {
            omitted <= 0 -> null
            chosen.isEmpty() -> "$omitted matching entry(ies) omitted: no room left in the bounded diagnostics budget"
            else -> "$omitted older matching entry(ies) omitted by the bounded diagnostics budget; aggregate counts remain in the census"
        }
        return Selection(chosen, note)
    }

    /**
     * In-window entries are selected first; the entry slots they leave free go to older matches,
     * each at [perEntryEstimate] of budget.
     */
    internal fun selectForExtractInWindowFirst(
        inWindow: List<DropboxEntry>,
        older: List<DropboxEntry>,
        maxEntries: Int = MAX_EXTRACT_ENTRIES,
        budgetChars: Int = MAX_DROPBOX_CHARS - CENSUS_BUDGET_CHARS,
        perEntryEstimate: Int = PER_ENTRY_CHARS,
    ): Selection {
        val recent = selectForExtract(inWindow, maxEntries, budgetChars, perEntryEstimate)
        val fits = if (perEntryEstimate > 0) minOf(maxEntries, budgetChars / perEntryEstimate) else maxEntries
        val quota = fits.coerceAtLeast(0)
        val olderQuota = (quota - recent.chosen.size).coerceAtLeast(0)
        // With no older entries, the in-window selection and its note are returned as they are.
        if (older.isEmpty()) return recent
        // The budget passed here is perEntryEstimate times olderQuota, so the inner division gives
        // back exactly olderQuota. Example: 2 recent chosen out of a quota of 4 gives olderQuota
        // 2, a budget of 1500, and 1500 / 750 = 2.
        val backfill = selectForExtract(older, olderQuota, perEntryEstimate.coerceAtLeast(0) * olderQuota, perEntryEstimate)
        // The omitted count spans both lists, so the note covers in-window and older entries left
        // out.
        val omitted = (inWindow.size - recent.chosen.size) + (older.size - backfill.chosen.size)
        val chosen = recent.chosen + backfill.chosen
        val note = when {
            omitted <= 0 -> null
            chosen.isEmpty() -> "$omitted matching entry(ies) omitted: no room left in the bounded diagnostics budget"
            else -> "$omitted older matching entry(ies) omitted by the bounded diagnostics budget; aggregate counts remain in the census"
        }
        return Selection(chosen, note)
    }

    /** Live collect(): enumerate, probe headers, attribute, select, extract. Every failure mode
     *  becomes visible text; a non-crashing box says so in one line. */
    fun collect(identities: Set<String>, nowMs: Long = System.currentTimeMillis(),
                windowMs: Long = WINDOW_MS): List<Pair<String, String>> {
        val t0 = System.currentTimeMillis()
        val raw = Su.sh(listCommand())
        val listing = parseListing(raw)
        when (listing.status) {
            ListingStatus.UNREADABLE -> {
                KmLog.w(TAG, "dropbox: $DROPBOX_DIR is not readable even with root -> framework crash records are missing from this report")
                return listOf("Dropbox" to "$DROPBOX_DIR unreadable (no framework crash records in this report)")
            }
            ListingStatus.NO_OUTPUT -> {
                KmLog.w(TAG, "dropbox: the listing command produced no output at all (root shell gone?) -> cannot tell whether framework crash records exist")
                return listOf("Dropbox" to "listing produced no output - NOT the same as 'no crashes'; the root shell may have died")
            }
            ListingStatus.OK -> Unit
        }
        // A readable dropbox with no parsable names is reported as no crashes; names that failed
        // to parse are still counted in that line.
        if (listing.entries.isEmpty()) {
            KmLog.i(TAG, "dropbox: listed 0 parsable entries, unparsed=${listing.unparsed} (took ${System.currentTimeMillis() - t0}ms)")
            return listOf("Dropbox" to "0 entries in $DROPBOX_DIR " +
                "(framework recorded no crash/ANR)" +
                if (listing.unparsed > 0) "; ${listing.unparsed} name(s) not in tag@epoch.ext form" else "")
        }
        val plan = selectProbeCandidates(listing.entries, nowMs, windowMs)
        val probeCommand = headerProbeCommand(plan.probe)
        // An empty probe command means no candidates, so no shell call is made and nothing is
        // indexed.
        val indexed = if (probeCommand.isEmpty()) emptyList()
            else Su.sh(probeCommand).lineSequence().mapNotNull(::parseIndexLine).toList()
        // A header probe with candidates and ZERO readable Process/Cmdline headers is not "no
        // crashes" - it is a dead attribution grammar for this ROM.
        if (headerProbeLooksBroken(indexed))
            KmLog.w(TAG, "dropbox: none of the ${indexed.size} probed entries yielded a Process/Cmdline header (first $HEADER_PROBE_LINES lines) -> attribution is dead on this ROM; this is NOT the same as 'no crashes of ours'")
        val ours = attributedToUs(indexed, identities)
        // Partition BEFORE selection so the bound can never spend its slots on out-of-window
        // entries and drop a fresh one behind them.
        val (oursInWindow, oursOlder) = ours.partition { withinWindow(it, nowMs, windowMs) }
        val selection = selectForExtractInWindowFirst(oursInWindow, oursOlder)
        // Chosen entries from outside the window are marked as older evidence.
        val stale = selection.chosen.toHashSet()
        // Only entries that are also in oursOlder stay, which marks those chosen from outside the
        // window.
        stale.retainAll(oursOlder)
        // Every shell output line passes through sanitizeExcerptLine, so throwable messages are
        // redacted. The '== name' lines and non-throwable lines pass through unchanged.
        val body = excerptCommand(selection.chosen, identities).takeIf { it.isNotEmpty() }?.let { cmd ->
            Su.sh(cmd).lineSequence().joinToString("\n", transform = ::sanitizeExcerptLine)
        }.orEmpty()
        val out = mutableListOf<Pair<String, String>>()
        val census = buildString {
            for (line in census(listing.entries, nowMs, windowMs)) appendLine(line)
            // This says how many fresh candidates went unchecked, so a short list of ours is not
            // read as complete.
            if (plan.cappedOut > 0) {
                appendLine("(+${plan.cappedOut} in-window candidate(s) not inspected: " +
                    "probe cap ${MAX_CANDIDATES})")
            }
            if (listing.unparsed > 0) {
                appendLine("(${listing.unparsed} name(s) not in tag@epoch.ext form, not counted above)")
            }
        }
        // The census is capped first, and the excerpt gets what the census leaves of the total.
        val censusCapped = capExtract(census.trimEnd(), CENSUS_BUDGET_CHARS, TRUNCATE_CENSUS)
        out += "Dropbox (framework crash records)" to "\n$censusCapped"
        // The excerpt section appears only when something was chosen or something was omitted.
        if (selection.chosen.isNotEmpty() || selection.omittedNote != null) {
            val excerpt = buildString {
                for (e in selection.chosen) {
                    appendLine("-- ${e.name} [${disclosableName(e.process, identities)}] " +
                        "${ageLabel(nowMs, e.epochMs)} ${e.bytes}B" +
                        (if (e in stale) " (older than the ${windowMs / 3_600_000L}h evidence window)" else "") +
                        (if (e.headline.isNotBlank()) " subject=${e.headline}" else ""))
                    // ANR payloads were never read, so only the header line above stands for them.
                    if (!needsPayloadExcerpt(e.tag)) {
                        appendLine("   (ANR payload is a full-device thread dump - header only, by design)")
                    }
                }
                if (body.isNotBlank()) appendLine(body.trimEnd())
                selection.omittedNote?.let { appendLine("(${it})") }
            }
            // Example: a 600-char census leaves the excerpt 4200 - 600 = 3600 chars.
            val excerptCapped = capExtract(excerpt.trimEnd(),
                (MAX_DROPBOX_CHARS - censusCapped.length).coerceAtLeast(0),
                TRUNCATE_CRASH_HEAD)
            out += "Dropbox excerpt (ours + AA)" to "\n$excerptCapped"
        }
        KmLog.i(TAG, "dropbox: listed=${listing.entries.size} unparsed=${listing.unparsed} " +
            "window=${windowMs / 3_600_000L}h eligible=${plan.eligible} probed=${plan.probe.size} " +
            "older=${plan.older} capped=${plan.cappedOut} indexed=${indexed.size} " +
            "blankProcess=${indexed.count { it.process.isBlank() }} ours=${ours.size} " +
            "extracted=${selection.chosen.size} chars=${out.sumOf { it.second.length }} " +
            "took=${System.currentTimeMillis() - t0}ms")
        return out
    }

}
