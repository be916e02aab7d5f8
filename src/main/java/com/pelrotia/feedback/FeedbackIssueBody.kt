/*
 * Builds the Markdown body of a feedback issue: the user's description and email, a collapsed
 * diagnostics block and, for bug and crash reports only, a projection evidence summary plus a full
 * log. The evidence comes from the raw log entries. Ten layer checks are found by substring
 * search, missing layers are marked implied when a later layer ran, the product-shape report is
 * weighed, and the first failed or missing layer becomes the likely stage. The full log is first
 * folded so that repeats differing only in numbers collapse. It is then cut from the oldest end to
 * fit the size budget, and selected boot and session decision lines from the dropped range are
 * pinned back above the kept tail.
 */
package com.pelrotia.feedback

import com.pelrotia.license.ProductShape
import com.pelrotia.log.LogBoot
import com.pelrotia.log.LogEntry

/**
 * Pure builder for the feedback issue body.
 */
object FeedbackIssueBody {

    /**
     * Default for build's maxChars; the full log gets whatever this leaves after the head.
     */
    const val MAX_BODY_CHARS = 56_000
    /**
     * Only entries with this tag and a message starting with "mode=" are read as the gearhead
     * half's shape report.
     */
    const val SHAPE_REPORT_TAG = "KM_AndroidAutoHook"
    /**
     * Held back by tailWithinBudget once anything is cut, and taken off before the pin budget is
     * halved, leaving room for the dropped-lines marker.
     */
    private const val MARKER_RESERVE = 200
    /**
     * A group folds only above this size; e.g. 10 near-identical lines give the newest 3 plus one
     * marker saying 7 were omitted, while a group of 8 passes through whole.
     */
    private const val FOLD_THRESHOLD = 8
    private const val FOLD_KEEP = 3
    private const val BUG = "bug"
    private const val CRASH = "crash"
    /**
     * Caps on the pinned blocks, applied on top of the pin budget derived from the remaining
     * space.
     */
    private const val BOOT_PIN_CHARS = 6_000
    private const val SESSION_PIN_CHARS = 12_000
    /**
     * Longer unreadable shape reports are quoted as their first 80 characters plus an ellipsis.
     */
    private const val SHAPE_REPORT_QUOTE_CHARS = 80
    private const val BOOT_PINNED_HEADER =
        "--- system-half boot decisions of the current boot (kept from the dropped range; the phone boots long before the car) ---"
    private const val SESSION_PINNED_HEADER =
        "--- projection session decisions (kept from the dropped range; the session that failed is usually older than the report) ---"

    /**
     * Matched as " TAG: " inside a formatted line, so the tag must be followed by a colon and
     * space.
     */
    private val BOOT_DECISION_TAGS = listOf(
        "KM_Broker", "KM_Bridge", "KM_AndroidHook", "KM_InjectPath", "KM_CoreLoader", "KM_Native", "KM_Payload",
    )

    /**
     * Case-sensitive substrings; a dropped line containing any of them is a session-pin candidate.
     */
    internal val SESSION_DECISION_NEEDLES = listOf(
        "projection session ",
        "car projection producer",
        "car entry action seen",
        "layout mode: ",
        "EnableMirror",
        "rail nav: aa_facet_bar overlay",
        "rail nav: rail found while the session gate is shut",
        "onCreateDisplay(",
        "force-stopped gearhead",
        "base=",
        "full_core_unavailable",
        "core load FAILED",
        "head-unit keys this session: ",
        "input command timed out after ",
        "projection exit record: ",
        "projection wallpaper: ",
        "projection wallpaper draw failed",
        "createBottomSurface failed",
        "CAR.SETUP.ERROR.LITE",
    )

    /**
     * Each digit run becomes "#", so "retry 12 of 30" and "retry 3 of 30" share the fold key
     * "retry # of #".
     */
    private val DIGITS = Regex("\\d+")

    /**
     * Sized with a five-digit count plus its newline, so the reserved room covers any count up to
     * 99999.
     */
    private val UNPINNED_NOTE_COST = unpinnedBootNote(99999).length + 1

    /**
     * Layers relabelled NOT_EXPECTED when both halves agree the advanced core is off.
     */
    private val ADVANCED_LAYERS = setOf(
        "gearhead core loadable", "CoreEntry hooks", "LayoutInfo dexkit", "RailWidget auto-open",
    )

    /** A layer that was not seen counts as implied when one of these later layers ran. */
    private val IMPLIED_BY = mapOf(
        "system_server injection" to listOf("system broker ready"),
        "gearhead core loadable" to listOf("CoreEntry hooks", "LayoutInfo dexkit", "RailWidget auto-open"),
        "CoreEntry hooks" to listOf("LayoutInfo dexkit", "RailWidget auto-open"),
        "KmDisplayActivity" to listOf("onCreateDisplay"),
    )

    /**
     * A failed layer still ran, so it can imply the earlier layers it depends on.
     */
    private val RAN = setOf(EvidenceStatus.SEEN, EvidenceStatus.FAILED)
    /**
     * A current-boot layer with one of these statuses is not repeated in the "Earlier boots" list;
     * failed, not seen and not expected layers are.
     */
    private val RAN_THIS_SCOPE = setOf(EvidenceStatus.SEEN, EvidenceStatus.IMPLIED)

    /** Whether an issue with this report type carries the full captured log trace. */
    fun carriesFullLog(type: String): Boolean = type == BUG || type == CRASH

    /**
     * Assembles the head (lead text, evidence, diagnostics) first, because its length decides how
     * much of maxChars is left for the full log, and only types that carry the full log get that
     * fourth block.
     */
    fun build(
        type: String,
        description: String,
        email: String,
        diagnostics: String,
        logs: List<LogEntry>,
        appShape: ProductShape?,
        logCaptureError: String? = null,
        maxChars: Int = MAX_BODY_CHARS,
    ): String {
        // crash format: the user's description is the lead, wrapped in an open details block.
        val sb = StringBuilder()
        // In a crash report the description goes in a code block whose fence outgrows any
        // backticks inside it, so user text cannot close the block early.
        if (type == CRASH) {
            if (email.isNotBlank()) sb.append("Email: ").append(email.trim()).append("\n\n")
            sb.append("<details open><summary>app crash</summary>\n\n")
            sb.appendCodeBlock(description.trim())
            sb.append("</details>")
        } else {
            sb.append(description.trim())
            if (email.isNotBlank()) sb.append("\n\nEmail: ").append(email.trim())
        }
        // Evidence reads the unfolded, uncapped entries, so trimming the log never hides a layer
        // from the summary.
        if (carriesFullLog(type)) {
            // Evidence first, derived from the full captured entry list before any size cap.
            sb.append("\n\n<details open><summary>projection evidence</summary>\n\n```text\n")
                .append(evidenceSection(logs, logCaptureError, appShape))
                .append("\n```\n</details>\n")
        }
        val head = sb.append("\n\n<details><summary>diagnostics</summary>\n\n```text\n")
            .append(diagnostics)
            .append("\n```\n</details>\n")
            .toString()
        if (!carriesFullLog(type)) {
            return head
        }
        return buildString {
            append(head)
            append("\n\n<details><summary>full log</summary>\n\n```text\n")
            // A capture error takes precedence over the entries, and empty entries get a note
            // instead of an empty fence.
            if (logCaptureError != null) {
                append("(KM Auto log capture failed: ").append(logCaptureError).append(")").append('\n')
            } else if (logs.isEmpty()) {
                append("(no KM Auto log entries captured)\n")
            } else {
                // Fold near-identical repeats before measuring.
                val folded = foldRepeatsTagged(logs)
                val lines = folded.map { it.text }
                // E.g. maxChars 56000 and a 4000-char head leave 52000, so the tail budget is
                // 51937.
                val remaining = maxChars - head.length
                // 63: the full-log fence opened above plus its closing fence.
                val budget = remaining - 63
                // Seed trim without pins; seedDropped of 0 means the whole folded log fits, so
                // nothing is pinned.
                val (seedTail, seedDropped) = tailWithinBudget(lines, budget)
                // Half of the space left after both fences and the marker reserve, e.g. (52000 -
                // 63 - 200) / 2 = 25868.
                val pinBudget = maxOf(0, remaining - 63 - MARKER_RESERVE) / 2
                val pinWindow = if (seedDropped == 0) emptyList() else lines.subList(0, seedDropped)
                // 249: the fixed cost of both pinned block headers.
                val reach = tailWithinBudget(lines, budget - pinBudget - 249).second
                val bootLines = if (seedDropped == 0) {
                    emptyList()
                } else {
                    // Boot pins come only from current-boot lines in that wider dropped range.
                    bootDecisions(currentBootSlice(folded, reach), minOf(BOOT_PIN_CHARS, pinBudget))
                }
                // The unpinned note is only paid for when boot lines were dropped without a boot stamp.
                val unpinnedNoteCost = if (seedDropped > 0 && bootLines.isEmpty() &&
                    unattributedBootDecisions(folded, reach) > 0
                ) UNPINNED_NOTE_COST else 0
                // Session pins get what the boot lines left, capped; e.g. 25868 minus 5000 of boot
                // lines is still capped to 12000.
                val sessionBudget = minOf(
                    SESSION_PIN_CHARS,
                    maxOf(0, pinBudget - bootLines.sumOf { it.length + 1 }),
                )
                val bootSet = bootLines.toHashSet()
                // Lines already pinned as boot decisions are excluded, so no line appears in both
                // blocks.
                val sessionLines = sessionDecisions(pinWindow.filter { it !in bootSet }, sessionBudget)
                val pinsCost = blockCost(BOOT_PINNED_HEADER, bootLines) +
                    blockCost(SESSION_PINNED_HEADER, sessionLines)
                // Retrim with the real pin and note cost; with no pins and no note the seed result
                // already holds.
                var (keptList, dropped) = if (pinsCost + unpinnedNoteCost == 0) {
                    seedTail to seedDropped
                } else {
                    tailWithinBudget(lines, budget - pinsCost - unpinnedNoteCost)
                }
                // A pin that the retrimmed tail kept would ship twice, so it drops out of the block.
                val kept = keptList.toHashSet()
                // The real pin cost can be lower than the budget reach assumed, so the retrimmed
                // tail may now keep some boot candidates.
                var boots = bootLines.filter { it !in kept }
                if (boots.size < bootLines.size) {
                    // A smaller boot block frees space and the tail grows again; the second filter
                    // only shrinks the block below what this trim reserved, so no further retrim
                    // is needed.
                    val (retrimmedKept, retrimmedDropped) = tailWithinBudget(
                        lines,
                        budget - blockCost(BOOT_PINNED_HEADER, boots) -
                            blockCost(SESSION_PINNED_HEADER, sessionLines) - unpinnedNoteCost,
                    )
                    keptList = retrimmedKept
                    dropped = retrimmedDropped
                    val retrimmed = keptList.toHashSet()
                    boots = boots.filter { it !in retrimmed }
                }
                val pinnedCount = boots.size + sessionLines.size
                if (dropped > 0) {
                    // Pinned lines are shown, so the marker counts only those truly lost; e.g. 500
                    // dropped with 20 pinned reads 480.
                    append(droppedMarker(dropped - pinnedCount, keptList.firstOrNull())).append('\n')
                }
                if (unpinnedNoteCost > 0) {
                    // Recounted over the final dropped range; when that count is 0 the reserved
                    // note cost goes unused.
                    val n = unattributedBootDecisions(folded, dropped)
                    if (n > 0) {
                        append(unpinnedBootNote(n)).append('\n')
                    }
                }
                // Output order is marker, note, boot pins, session pins, then the kept tail oldest
                // first.
                appendPinnedBlock(BOOT_PINNED_HEADER, boots)
                appendPinnedBlock(SESSION_PINNED_HEADER, sessionLines)
                keptList.forEach { append(it).append('\n') }
            }
            append("```\n</details>\n")
        }
    }

    /** Fenced text block whose fence is longer than any backtick run in [content]. */
    private fun StringBuilder.appendCodeBlock(content: String) {
        // E.g. content with a run of three backticks gets a four-backtick fence; content with none
        // gets three.
        val longestRun = Regex("`+").findAll(content).maxOfOrNull { it.value.length } ?: 0
        val fence = "`".repeat(maxOf(3, longestRun + 1))
        append(fence)
        append("text\n")
        append(content)
        append('\n')
        append(fence)
        append('\n')
    }

    private fun StringBuilder.appendPinnedBlock(header: String, lines: List<String>) {
        if (lines.isEmpty()) return
        append(header).append('\n')
        lines.forEach { append(it).append('\n') }
        // The blank line after each block is the trailing +1 in blockCost.
        append("").append('\n')
    }

    /** Characters [appendPinnedBlock] writes for this block. */
    private fun blockCost(header: String, lines: List<String>): Int {
        if (lines.isEmpty()) return 0
        // E.g. a 100-char header and two 50-char lines cost 100 + 1 + 102 + 1 = 204.
        return header.length + 1 + lines.sumOf { it.length + 1 } + 1
    }

    private fun droppedMarker(dropped: Int, firstKept: String?): String {
        // Uses the first 18 characters of the oldest kept line, trimmed; the "kept from" part is
        // left out when there is no kept line or that text is blank.
        val keptFrom = firstKept?.take(18)?.trim().orEmpty()
        return "(\u2026 " + dropped +
            " older log lines dropped to fit the issue size limit; a dropped KM_LogFold line stands for a whole repeated group \u2014 newest kept" +
            (if (keptFrom.isNotEmpty()) "; kept from $keptFrom" else "") + ")"
    }

    private fun unpinnedBootNote(count: Int): String =
        "(boot decisions not pinned: $count dropped line(s) from the system half carry no boot stamp)"

    /**
     * Reads the newest shape report and returns the checks with at most a note and a stage
     * override; without such a report the checks stand unannotated.
     */
    private fun evidence(entries: List<LogEntry>, appShape: ProductShape?): Evidence {
        val checks = evidenceChecks(entries)
        val report = entries.lastOrNull { it.tag == SHAPE_REPORT_TAG && it.message.startsWith("mode=") }
            ?: return Evidence(checks)
        if (report.boot != LogBoot.CURRENT) {
            return Evidence(
                checks,
                "Advanced hooks judged as if meant to run: the gearhead half's newest shape report is not proven to be from this boot",
            )
        }
        val shape = ProductShape.parse(report.message)
        // A report this build cannot parse is quoted, so the text that failed is visible in the
        // issue.
        if (shape == null) {
            val message = report.message
            val quote = if (message.length > SHAPE_REPORT_QUOTE_CHARS) {
                message.take(SHAPE_REPORT_QUOTE_CHARS) + "\u2026"
            } else {
                message
            }
            return Evidence(
                checks,
                "Advanced hooks judged as if meant to run: the gearhead half's newest shape report is not one this build reads ($quote)",
            )
        }
        val reported = shape.format()
        // Without the App's view, a report that loads the advanced core needs no note, since the
        // advanced layers are judged as expected either way.
        if (appShape == null) {
            if (shape.loadsAdvancedCore) return Evidence(checks)
            return Evidence(
                checks,
                "Advanced hooks judged as if meant to run: the gearhead half reported $reported, but the App's own view is unavailable",
            )
        }
        if (shape.loadsAdvancedCore != appShape.loadsAdvancedCore) {
            val note = "Product shape differs: the gearhead half reported $reported; the App reads ${appShape.format()}"
            // The stage override is set only when the gearhead half has the advanced core off
            // while the App has it on.
            val stage = if (!shape.loadsAdvancedCore) {
                "the gearhead half has not picked up the App's product shape"
            } else {
                null
            }
            return Evidence(checks, note, stage)
        }
        if (shape.loadsAdvancedCore) return Evidence(checks)
        // Both halves agree the advanced core is off, so its layers are not expected to show.
        val relabeled = checks.map { (name, status) ->
            name to if (name in ADVANCED_LAYERS && status == EvidenceStatus.NOT_SEEN) {
                EvidenceStatus.NOT_EXPECTED
            } else {
                status
            }
        }
        return Evidence(
            relabeled,
            "Advanced hooks are off by design: the gearhead half reported $reported; the App reads ${appShape.format()}",
        )
    }

    /**
     * Single pass: the ran set is built from observed statuses only, so an IMPLIED layer never
     * implies another; e.g. broker ready seen makes a missing system_server injection IMPLIED.
     */
    private fun evidenceChecks(entries: List<LogEntry>): List<Pair<String, EvidenceStatus>> {
        val observed = observedChecks(entries)
        val ran = observed.filter { it.second in RAN }.map { it.first }.toSet()
        return observed.map { (name, status) ->
            if (status == EvidenceStatus.NOT_SEEN && (IMPLIED_BY[name] ?: emptyList()).any { it in ran }) {
                name to EvidenceStatus.IMPLIED
            } else {
                name to status
            }
        }
    }

    /**
     * Boot is part of the key, so the same message from different boots is never folded together.
     */
    private fun foldKey(entry: LogEntry): Triple<String, String, LogBoot> =
        Triple(entry.tag, DIGITS.replace(entry.message, "#"), entry.boot)

    /**
     * Returns ten checks in a fixed order; renderEvidence and bootScopedEvidence address them by
     * position, so adding or reordering checks must update both.
     */
    private fun observedChecks(entries: List<LogEntry>): List<Pair<String, EvidenceStatus>> {
        // Matching ignores case and covers the tag plus a space and the message, so a needle can
        // hit either part.
        fun has(vararg needles: String): Boolean = entries.any { entry ->
            val line = entry.tag + " " + entry.message
            needles.any { line.contains(it, ignoreCase = true) }
        }

        fun lastIndexOf(vararg needles: String): Int = entries.indexOfLast { entry ->
            val line = entry.tag + " " + entry.message
            needles.any { line.contains(it, ignoreCase = true) }
        }

        // Failure outranks sighting, so a layer with both kinds of line reports failed.
        fun status(seen: Boolean, failed: Boolean = false): EvidenceStatus = when {
            failed -> EvidenceStatus.FAILED
            seen -> EvidenceStatus.SEEN
            else -> EvidenceStatus.NOT_SEEN
        }

        // Needs a non-zero component count; "-> 0 components" does not count.
        val coreComponents = entries.any {
            it.tag == "KM_CoreLoader" &&
                Regex("core dex .+ -> [1-9][0-9]* components", RegexOption.IGNORE_CASE).containsMatchIn(it.message)
        }
        val displayReady = entries.any {
            it.tag == "KM_AaMainFragment" &&
                Regex("projection display [0-9]+ ready", RegexOption.IGNORE_CASE).containsMatchIn(it.message)
        }
        val launcherAt = lastIndexOf(
            "on projection display",
            "ProjectionHomeActivity",
            "launchHomeApp: restored",
            "launchHomeApp: brought",
            "START com.pelrotia.launcher",
        )
        // Launcher start counts as failed when a fallback-unavailable line comes after the last
        // launcher line; with no fallback line the index is -1 and never exceeds launcherAt, while
        // a fallback line with no launcher line at all fails.
        val fallbackAt = lastIndexOf("launch fallback unavailable after")
        return listOf(
            "system_server injection" to status(
                has("system_server: Pine native loaded", "system_server injected", "Bridge service injected"),
            ),
            "system broker ready" to status(
                has(
                    "mirror manager published for projection client",
                    "Binder acquired from ShellManagerService broker",
                    "client process up -> onTransact bridge armed",
                    "bridge armed",
                ),
            ),
            "gearhead core loadable" to status(
                coreComponents || has("decrypted core dex", "CoreEntry.hooks() returned"),
                has("canLoadCore=false", "core load FAILED", "core NOT loadable"),
            ),
            "CoreEntry hooks" to status(coreComponents || has("CoreEntry.hooks() returned")),
            "LayoutInfo dexkit" to status(
                has("LayoutInfo class:", "LayoutInfo strict"),
                has("LayoutInfo dexkit hit=0", "LayoutInfo: no compatible ctor"),
            ),
            "RailWidget auto-open" to status(
                has("RailWidget created -> EnableMirror", "EnableMirror invoked", "RailWidgetView ctor hook FIRED"),
            ),
            "KmDisplayActivity" to status(
                has("KmDisplayActivity", "AaActivityService", "CarActivityManager enabled"),
            ),
            "onCreateDisplay" to status(has("onCreateDisplay(init)", "onCreateDisplay(")),
            "virtual display" to status(
                displayReady || has("Creating virtual display", "mVirtualDisplay", "KmDisplay-"),
                has("createVirtualDisplay failed"),
            ),
            "launcher start" to status(launcherAt >= 0, fallbackAt > launcherAt),
        )
    }

    /**
     * Failures win over absences, and each group follows chain order; IMPLIED and NOT_EXPECTED
     * never match notSeen, so such layers let the search move on.
     */
    private fun renderEvidence(evidence: Evidence, scope: String?): String {
        val checks = evidence.checks
        val failed = EvidenceStatus.FAILED
        val notSeen = EvidenceStatus.NOT_SEEN
        val stage = when {
            checks[2].second == failed -> "Android Auto / gearhead core failed"
            checks[4].second == failed -> "Android Auto LayoutInfo dexkit failed"
            checks[8].second == failed -> "virtual display creation failed"
            checks[9].second == failed -> "launcher start failed on the projection display"
            checks[0].second == notSeen -> "system_server injection not observed"
            // The shape stage replaces the generic text only when both core layers are missing.
            checks[2].second == notSeen && checks[3].second == notSeen ->
                evidence.shapeStage ?: "Android Auto / gearhead core hooks not observed"
            checks[5].second == notSeen -> "Android Auto rail auto-open not observed"
            checks[6].second == notSeen -> "KmDisplayActivity not observed"
            checks[7].second == notSeen -> "KmDisplayActivity did not reach onCreateDisplay"
            checks[8].second == notSeen -> "virtual display creation not observed"
            checks[9].second == notSeen -> "launcher start not observed"
            else -> "projection chain reached launcher stage"
        }
        val sb = StringBuilder("Projection evidence")
        if (scope != null) {
            sb.append(" (").append(scope).append(')')
        }
        sb.append('\n')
        checks.forEach { (name, status) -> sb.append("- $name: ${status.label}").append('\n') }
        evidence.shapeNote?.let { sb.append(it).append('\n') }
        return sb.append("Likely stage: ").append(stage).toString()
    }

    /**
     * Keeps candidates in their given oldest-first order and stops at the first line that
     * overflows; e.g. with budget 100, lines of 60 and 50 chars cost 61 then 112, so only the
     * first is kept.
     */
    internal fun bootDecisions(candidates: List<String>, budget: Int): List<String> {
        val result = ArrayList<String>()
        var used = 0
        for (line in candidates) {
            if (BOOT_DECISION_TAGS.none { line.contains(" $it: ") }) continue
            used += line.length + 1
            if (used > budget) break
            result.add(line)
        }
        return result
    }

    /**
     * With no earlier-boot or unknown lines the plain evidence is returned; otherwise the
     * current-boot scope also holds the unknown lines, and the scope label warns about them.
     */
    internal fun bootScopedEvidence(logs: List<LogEntry>, appShape: ProductShape?): String {
        val earlier = logs.filter { it.boot == LogBoot.EARLIER }
        val unknown = logs.count { it.boot == LogBoot.UNKNOWN }
        val rest = logs.filter { it.boot != LogBoot.EARLIER }
        if (earlier.isEmpty() && unknown == 0) {
            return projectionEvidence(logs, appShape)
        }
        if (rest.isEmpty()) {
            return renderEvidence(
                evidence(earlier, appShape),
                "earlier boots only: nothing was captured from the current boot",
            )
        }
        val scope = when {
            unknown > 0 ->
                "this boot, plus $unknown line(s) of unknown boot: no boot stamp covers them, so earlier boots may be counted"
            logs.any {
                it.tag == "KM_LogHistory" &&
                    it.message.startsWith("no persisted log file is stamped with this boot's id")
            } -> "this boot, live buffer only: no persisted log file is from this boot"
            else -> "this boot"
        }
        val current = evidence(rest, appShape)
        val checks = current.checks
        // Earlier-boot checks skip the shape weighing, and their indices line up with the current
        // checks because both come from observedChecks.
        val earlierChecks = evidenceChecks(earlier)
        // Layers that earlier boots show but the current boot does not.
        val alsoEarlier = checks.indices
            .filter { earlierChecks[it].second == EvidenceStatus.SEEN && checks[it].second !in RAN_THIS_SCOPE }
            .map { checks[it].first }
        val sb = StringBuilder()
        sb.append(renderEvidence(current, scope))
        if (alsoEarlier.isNotEmpty()) {
            sb.append("\nEarlier boots in this log also show: ")
            sb.append(alsoEarlier.joinToString(", "))
        }
        return sb.toString()
    }

    /**
     * reach is clamped, so a value past the list end or below zero cannot throw.
     */
    internal fun currentBootSlice(folded: List<FoldedLine>, reach: Int): List<String> =
        folded.subList(0, reach.coerceIn(0, folded.size)).filter { it.currentBoot }.map { it.text }

    internal fun evidenceSection(logs: List<LogEntry>, logCaptureError: String?, appShape: ProductShape?): String {
        if (logCaptureError != null) {
            return "Projection evidence\n(not derived: log capture failed: $logCaptureError)"
        }
        if (logs.isEmpty()) {
            return "Projection evidence\n(not derived: no log entries were captured)"
        }
        return bootScopedEvidence(logs, appShape)
    }

    internal fun foldRepeats(entries: List<LogEntry>): List<String> = foldRepeatsTagged(entries).map { it.text }

    /**
     * Folds lines that differ only in numbers: of a group with more than FOLD_THRESHOLD lines the
     * newest FOLD_KEEP pass through and a single KM_LogFold marker stands for the rest.
     */
    internal fun foldRepeatsTagged(entries: List<LogEntry>): List<FoldedLine> {
        // Counts each key over the whole list and keeps the time of its first entry in list order,
        // which the marker quotes as "since".
        val counts = HashMap<Triple<String, String, LogBoot>, Int>()
        val firstSeen = HashMap<Triple<String, String, LogBoot>, Any>()
        for (entry in entries) {
            val key = foldKey(entry)
            counts[key] = (counts[key] ?: 0) + 1
            if (firstSeen[key] == null) {
                firstSeen[key] = entry.time
            }
        }
        val seen = HashMap<Triple<String, String, LogBoot>, Int>()
        val result = ArrayList<FoldedLine>(entries.size)
        // Walking newest first lets the first FOLD_KEEP hits of a key pass; the next hit writes
        // the marker with its own time and pid, and older hits are skipped; e.g. a group of 10
        // keeps hits 1 to 3, marks at 4 with 7 omitted, and drops 5 to 10.
        for (entry in entries.asReversed()) {
            val key = foldKey(entry)
            val total = counts[key] ?: 1
            val nth = (seen[key] ?: 0) + 1
            seen[key] = nth
            if (total > FOLD_THRESHOLD && nth > FOLD_KEEP) {
                if (nth == FOLD_KEEP + 1) {
                    result.add(
                        FoldedLine(
                            "${entry.time}  ${entry.pid} I KM_LogFold: [${entry.tag}] repeated ${total}x since " +
                                "${firstSeen[key]} - ${total - FOLD_KEEP} near-identical line(s) omitted (grouped ignoring numbers)",
                            entry.boot,
                        ),
                    )
                }
                continue
            }
            result.add(FoldedLine(entry.format(), entry.boot))
        }
        // Restores the input order after the backward walk.
        result.reverse()
        return result
    }

    internal fun projectionEvidence(entries: List<LogEntry>, appShape: ProductShape?): String =
        renderEvidence(evidence(entries, appShape), null)

    /**
     * Walks newest first so the newest session lines win when the budget runs short, stopping at
     * the first overflow, then reverses to chronological order.
     */
    internal fun sessionDecisions(candidates: List<String>, budget: Int): List<String> {
        val result = ArrayList<String>()
        var used = 0
        for (line in candidates.asReversed()) {
            if (SESSION_DECISION_NEEDLES.none { line.contains(it) }) continue
            used += line.length + 1
            if (used > budget) break
            result.add(line)
        }
        result.reverse()
        return result
    }

    /**
     * Newest lines that fit [budget] (less MARKER_RESERVE once anything is cut), and the number
     * of oldest lines dropped.
     */
    internal fun tailWithinBudget(lines: List<String>, budget: Int): Pair<List<String>, Int> {
        if (lines.sumOf { it.length + 1 } <= budget) {
            return lines to 0
        }
        val limit = budget - MARKER_RESERVE
        var used = 0
        var start = lines.size
        while (start > 0) {
            used += lines[start - 1].length + 1
            if (used > limit) break
            start--
        }
        return lines.subList(start, lines.size) to start
    }

    /** Boot decision lines among the [dropped] oldest lines that carry no boot stamp. */
    internal fun unattributedBootDecisions(folded: List<FoldedLine>, dropped: Int): Int =
        folded.subList(0, dropped.coerceIn(0, folded.size)).count { line ->
            line.boot == LogBoot.UNKNOWN && BOOT_DECISION_TAGS.any { line.text.contains(" $it: ") }
        }

    /**
     * checks follow observedChecks order; shapeNote is printed under the checks, and shapeStage is
     * used only as the core stage text.
     */
    data class Evidence(
        val checks: List<Pair<String, EvidenceStatus>>,
        val shapeNote: String? = null,
        val shapeStage: String? = null,
    )

    enum class EvidenceStatus(val label: String) {
        SEEN("seen"),
        FAILED("failed"),
        NOT_SEEN("not seen"),
        NOT_EXPECTED("not expected"),
        IMPLIED("not in this log; implied by a later layer that needs it"),
    }

    /**
     * Carries the boot with the formatted text so pin selection can filter by boot after folding.
     */
    data class FoldedLine(val text: String, val boot: LogBoot) {
        val currentBoot: Boolean
            get() = boot == LogBoot.CURRENT
    }
}
