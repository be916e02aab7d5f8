package com.pelrotia.deploy

import kotlin.collections.ArrayDeque

/**
 * The previous-boot evidence block of the diagnostic bundle: this boot's id,
 * the reboot-reason props, and a keyword-filtered pstore excerpt.
 *
 * Collection is split from assembly:
 *  - [collect] performs the root reads ([pstoreCommand] via [Su.sh], the
 *    reason props one by one) and renders them;
 *  - [render] is side-effect-free: it normalizes one [Snapshot] into the
 *    section lines. Absent sources simply drop out, and an all-absent
 *    snapshot yields `null`;
 *  - [renderPstore] is the pure line-trimming half of the pstore excerpt:
 *    per-source `-- ` headers split the blob back into sources and every
 *    source gets an equal share of the global budget ([PSTORE_BUDGET_CHARS]
 *    total / [MAX_PSTORE_LINES] total lines), dropping the oldest lines so
 *    the most recent ones survive. Over-long lines are cut with a `...(cut)`
 *    marker.
 *
 * Sources:
 *  1. `console-ramoops*` in [PSTORE_DIR]: the previous boot's kernel console
 *     (the last 1 MiB of each file, keyword-filtered);
 *  2. `pmsg-ramoops-0` in [PSTORE_DIR]: the application pmsg log, decoded
 *     with `logcat -L` and filtered to the same keywords.
 */
object BootEvidence {
    /** One boot-evidence reading, the input of [render]. Absent = "".
     *  [bootId] is this boot's `/proc/sys/kernel/random/boot_id`; it is empty
     *  when [currentBootId] could not read it, and the line is then left out. */
    data class Snapshot(
        val bootId: String = "",
        val systemReason: String = "",
        val bootloaderReason: String = "",
        val reasonHistory: String = "",
        val pstoreExcerpt: String = "",
    )

    /** Total lines kept across all pstore sources, split equally per source. */
    private const val MAX_PSTORE_LINES = 48

    /** Upper bound on the whole pstore excerpt (headers included), split
     *  equally across sources so no single source can push a later one out. */
    const val PSTORE_BUDGET_CHARS = 4_000

    /** Upper bound on any single kept line's length; longer ones are cut with
     *  a `...(cut)` marker. */
    const val PSTORE_LINE_CHARS = 300

    /** Where the pstore files are read from. */
    const val PSTORE_DIR = "/sys/fs/pstore"

    /** Case-insensitive keywords a pstore line must contain to be kept. */
    private const val PSTORE_KEYWORDS =
        "Kernel panic|Watchdog|reboot|Fatal signal|FATAL EXCEPTION|BUG:|Oops:|Call trace:|system_server|SurfaceFlinger"

    /**
     * Decodes the previous boot's pmsg ramoops into plain logcat text:
     * `-L` reads the last boot's buffers, `-d` dumps and exits.
     */
    const val LAST_BOOT_LOGCAT = "logcat -L -d -v threadtime"

    /**
     * The awk program applied to [LAST_BOOT_LOGCAT]'s output for [pmsg]. It
     * prints:
     *  - one sentence naming the file when nothing was decoded from it;
     *  - otherwise a header and the last 40 decoded lines that match the
     *    keywords, oldest first, each cut to [PSTORE_LINE_CHARS] + 1 chars.
     */
    private fun pmsgAwk(pmsg: String): String {
        // Must match the shell's `tail -40`, so the console files and pmsg each contribute at most
        // the last 40 matching lines.
        val ring = 40
        // Lowercased to match `tolower($0)`. This gives awk the same case-insensitive test that
        // `grep -i` applies to the console files.
        val keyworded = PSTORE_KEYWORDS.lowercase()
        return listOf(
            // count decoded records by their `MM-DD ` timestamp prefix
            "/^[0-9][0-9]-[0-9][0-9] / { n++ }",
            // keep matching lines in a ring buffer, each bounded in length
            "tolower(\$0) ~ /$keyworded/ { kept[k % $ring] = substr(\$0, 1, ${PSTORE_LINE_CHARS + 1}); k++ }",
            // nothing decoded: one sentence; otherwise replay the ring oldest-first
            "END { if (n == 0) print \"-- $pmsg is present, but logcat -L decoded nothing from it\"" +
                "; else if (k > 0) { print \"-- $pmsg (decoded by logcat -L)\"" +
                "; for (i = (k > $ring ? k - $ring : 0); i < k; i++) print kept[i % $ring] } }",
        ).joinToString("; ")
    }

    /**
     * The pstore shell command, ramoops console files first, then pmsg:
     *  - bounded reads (`tail -c 1048576`) so a large ring cannot stall the
     *    collector;
     *  - keyword-selected lines only, each cut to 301 chars, at most the last
     *    40 per file;
     *  - every non-empty source is introduced by a `-- <path>` header, which
     *    [renderPstore] uses to split the output back into sources;
     *  - printf '%s\n' rather than echo, so backslashes in the content are
     *    printed as-is.
     *
     * The trailing `true` keeps an empty source's nonzero exit code (grep's
     * no-match 1) from becoming the command's own.
     *
     * [dir] and [lastBootLogcat] default to the device paths and decoder.
     */
    internal fun pstoreCommand(
        dir: String = PSTORE_DIR,
        lastBootLogcat: String = LAST_BOOT_LOGCAT,
    ): String {
        val pmsg = "$dir/pmsg-ramoops-0"
        // Lines are cut to PSTORE_LINE_CHARS + 1 (301) characters rather than 300. The extra
        // character lets renderPstore tell that a line was longer and add the `...(cut)` marker.
        val record = "grep -aiE '$PSTORE_KEYWORDS' | cut -c1-${PSTORE_LINE_CHARS + 1} | tail -40"
        // If no `console-ramoops*` file exists, the unexpanded glob comes through as a literal
        // word. The `-f` test skips it.
        return "for f in $dir/console-ramoops*; do [ -f \"\$f\" ] || continue; " +
            "m=\$(tail -c 1048576 \"\$f\" 2>/dev/null | $record); " +
            "[ -n \"\$m\" ] && { echo \"-- \$f\"; printf '%s\\n' \"\$m\"; }; done; " +
            "if [ -f $pmsg ]; then $lastBootLogcat 2>/dev/null | awk '${pmsgAwk(pmsg)}'; fi; true"
    }

    /** Trimmed, with line breaks collapsed to single spaces. */
    private fun String.singleLine(): String = trim().replace(Regex("[\\r\\n]+"), " ")

    /**
     * Reads this device's boot evidence and renders it; `null` when nothing
     * was found.
     */
    fun collect(): String? = render(
        Snapshot(
            bootId = currentBootId().orEmpty(),
            systemReason = Su.prop("sys.boot.reason"),
            bootloaderReason = Su.prop("ro.boot.bootreason"),
            reasonHistory = Su.prop("persist.sys.boot.reason.history"),
            pstoreExcerpt = Su.sh(pstoreCommand()),
        ),
    )

    /**
     * Normalizes a [Snapshot] into the diagnostics section body, one
     * `name=value` line per present value followed by the pstore excerpt, or
     * `null` when there is nothing to show.
     */
    internal fun render(s: Snapshot): String? {
        val lines = mutableListOf<String>()
        s.bootId.singleLine().takeIf { it.isNotBlank() }
            ?.let { lines += "boot_id=$it" }
        s.systemReason.singleLine().takeIf { it.isNotBlank() }
            ?.let { lines += "sys.boot.reason=$it" }
        s.bootloaderReason.singleLine().takeIf { it.isNotBlank() }
            ?.let { lines += "ro.boot.bootreason=$it" }
        s.reasonHistory.singleLine().takeIf { it.isNotBlank() }
            ?.let { lines += "persist.sys.boot.reason.history=$it" }
        val pstore = renderPstore(s.pstoreExcerpt)
        if (pstore.isNotEmpty()) {
            lines += "pstore (previous boot, keyword-filtered):"
            lines += pstore
        }
        // No present value and no pstore lines join to "", which is returned as null.
        return lines.joinToString("\n").ifEmpty { null }
    }

    /**
     * Pure half of [pstoreCommand]: splits the blob back into per-source
     * sections at the `-- ` headers, trims each source to its equal share of
     * the budget ([PSTORE_BUDGET_CHARS] total, [MAX_PSTORE_LINES] total,
     * per-line bounded) keeping the source's newest lines, and names how many
     * older lines were left out.
     */
    internal fun renderPstore(excerpt: String): List<String> {
        // Trailing whitespace and blank lines are dropped before sectioning, so they never count
        // against any budget.
        val raw = excerpt.lineSequence().map(String::trimEnd).filter(String::isNotBlank).toList()
        if (raw.isEmpty()) return emptyList()
        val sections = mutableListOf<MutableList<String>>()
        for (line in raw) {
            // Lines before the first `-- ` header form a section of their own, with no header.
            if (line.startsWith("-- ") || sections.isEmpty()) sections += mutableListOf<String>()
            sections.last() += line
        }
        // Three sources give 48 / 3 = 16. Because of the `+ 2` below, at most perLines - 1 content
        // lines are kept, here 15. With 25 or more sources the floor of 2 keeps one line each.
        val perLines = maxOf(2, MAX_PSTORE_LINES / sections.size) // headers ride free
        // Three sources get 4000 / 3 = 1333 chars each. The header's length counts against this
        // share.
        val perChars = PSTORE_BUDGET_CHARS / sections.size
        return sections.flatMap { section ->
            val header = section.first().takeIf { it.startsWith("-- ") }
            val content = if (header != null) section.drop(1) else section
            // Walk newest-first and stop at the first line that no longer
            // fits, so the oldest lines are the ones dropped.
            var used = header?.length ?: 0
            val kept = ArrayDeque<String>()
            for (raw in content.asReversed()) {
                // A 301-char line becomes 300 chars plus `...(cut)`, 308 in total, and that length
                // is what the budget sees.
                val line = if (raw.length <= PSTORE_LINE_CHARS) raw
                else raw.take(PSTORE_LINE_CHARS) + "...(cut)"
                // The `+ 1` counts the line break. The walk stops at the first line that misses,
                // so a shorter older line cannot fill the gap out of order.
                if (kept.size + 2 > perLines || used + line.length + 1 > perChars) break
                kept.addFirst(line)
                used += line.length + 1
            }
            // Counts every content line not kept, including those dropped by the char budget, and
            // all of them are older than the kept ones.
            val elided = content.size - kept.size
            listOfNotNull(header) +
                (if (elided > 0) listOf("(… $elided older line(s) of this source not shown)") else emptyList()) +
                kept
        }
    }
}
