/*
 * Shows the device log, which can only be read with root, in a filterable list that stays scrolled
 * to the end, and can copy that log to the clipboard. LogScreen keeps one LogRefreshState in
 * Compose state. refresh() replaces that state with a new generation, then runs a coroutine that
 * checks for root, dumps the entries and gathers a diagnostic header. Each result is handed back
 * with its generation so that results from older loads can be told apart. The UI filters the
 * entries by boot, level and search text, and copyAll() builds clipboard text from the snapshot
 * the state exposes.
 */
package com.pelrotia.ui.log

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrotia.R
import com.pelrotia.coreapi.KmLog
import com.pelrotia.feedback.FeedbackIssueBody
import com.pelrotia.log.LogEntry
import com.pelrotia.log.LogRepository
import com.pelrotia.ui.components.KmScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Character budget for the "Copy all" clipboard text; the newest lines are kept.
private const val CLIPBOARD_BUDGET = 150_000

// Minimum-level filter choices (Android log priorities VERBOSE..ERROR).
private val LEVELS = listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR)

/**
 * Placeholder shown inside the log surface for the no-root and no-match cases. The icon has a null
 * contentDescription, so only the text describes the state.
 */
@Composable
private fun EmptyState(icon: ImageVector, text: String) {
    Column(
        modifier = Modifier.padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun LogRow(
    entry: LogEntry,
    isDark: Boolean,
) {
    // The colour comes from the numeric entry.level, while the letter shown comes from
    // entry.levelChar, so the text and the colour are taken from two different fields.
    Text(
        text = "${entry.time} ${entry.levelChar} ${entry.tag}: ${entry.message}",
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
        color = rowColor(entry.level, isDark),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp),
    )
}

/**
 * Log viewer: loads log entries through LogRepository (root only), with a search box,
 * minimum-level chips, an older-boots toggle and a "Copy all" action.
 */
@Composable
fun LogScreen(onBack: () -> Unit) {
    // Captured here because the toasts, the clipboard call and diagnosticHeader() all run later,
    // inside callbacks or coroutines.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isDark = isSystemInDarkTheme()

    // All refresh results live in one generation-scoped record, so only the latest refresh commits.
    var state by remember { mutableStateOf(LogRefreshState()) }
    // These copies are only for drawing this composition. refresh() and copyAll() read `state`
    // directly so that they see the newest record.
    val entries = state.entries
    val hasRoot = state.hasRoot
    val loading = state.listLoading

    var query by remember { mutableStateOf("") }
    // VERBOSE is the lowest choice in LEVELS, so by default every level passes the filter.
    var minLevel by remember { mutableStateOf(Log.VERBOSE) }
    var showOlderBoots by remember { mutableStateOf(false) }

    // Localised strings used by the click callbacks, where stringResource() is not callable.
    val strCollecting = stringResource(R.string.log_still_collecting)
    val strNoRoot = stringResource(R.string.log_no_root)
    val strEmpty = stringResource(R.string.log_empty)
    val strCopyFail = stringResource(R.string.log_copy_failed)

    // Starts a new generation and loads root status, entries and the diagnostic header;
    // results of a superseded generation are dropped.
    fun refresh() {
        // The new generation is committed before the coroutine starts. A coroutine from an earlier
        // tap then finds state.generation different from its own value at its next check and
        // stops.
        val next = state.startNextGeneration()
        state = next
        val generation = next.generation
        // The scope belongs to this composition, so leaving the screen cancels any load still in
        // progress.
        scope.launch {
            // elapsedRealtime is monotonic and is used here only for the timing line logged below.
            val startedAt = SystemClock.elapsedRealtime()
            val rootAvailable = withContext(Dispatchers.IO) { LogRepository.hasRoot() }
            val afterRoot = SystemClock.elapsedRealtime()
            if (state.generation != generation) return@launch // superseded during the root probe

            // Without root no dump runs and an empty list is passed on, which the UI shows as the
            // no-root placeholder.
            val dumped = if (rootAvailable) LogRepository.dump() else emptyList()
            val afterDump = SystemClock.elapsedRealtime()
            // The generation is passed along with the result so the record can tell which load the
            // entries belong to. The check right after this stops a stale coroutine before it logs
            // or gathers a header.
            state = state.acceptEntries(generation, rootAvailable, dumped)
            if (state.generation != generation) return@launch // superseded during the dump
            // Time the root probe and the dump.
            KmLog.i(
                "KM_LogScreen",
                "log page loaded: rootShell=${afterRoot - startedAt}ms " +
                    "dump=${afterDump - afterRoot}ms entries=${dumped.size}",
            )
            // The diagnostic header is only gathered when root is available.
            val diagnosticHeader =
                if (!rootAvailable) {
                    ""
                } else {
                    withContext(Dispatchers.IO) {
                        // runCatching turns any failure here into an empty string. copyAll()
                        // treats that as blank and writes a placeholder line in its place.
                        runCatching { LogRepository.diagnosticHeader(context) }.getOrDefault("")
                    }
                }
            // Committed in a separate step after the entries, so the list can already be on screen
            // while the header is still being gathered.
            state = state.acceptDiagnosticHeader(generation, diagnosticHeader)
        }
    }

    // Copies the latest snapshot to the clipboard, keeping the newest lines within CLIPBOARD_BUDGET.
    fun copyAll() {
        // A null snapshot means the current load has nothing to copy yet, so the user only gets
        // the still-collecting toast.
        val snapshot = state.copySnapshot
        if (snapshot == null) {
            Toast.makeText(context, strCollecting, Toast.LENGTH_SHORT).show()
            return
        }
        if (snapshot.entries.isEmpty()) {
            // With root an empty list is reported as empty; without root it is reported as no
            // root.
            Toast.makeText(context, if (snapshot.hasRoot) strEmpty else strNoRoot, Toast.LENGTH_SHORT).show()
            return
        }
        // Repeats are folded before the budget trim. The result gives the lines that were kept and
        // how many older items were cut, and only the newest lines within CLIPBOARD_BUDGET
        // characters survive.
        val (lines, dropped) =
            FeedbackIssueBody.tailWithinBudget(FeedbackIssueBody.foldRepeats(snapshot.entries), CLIPBOARD_BUDGET)
        val text =
            buildString {
                // isNotBlank means a header made only of whitespace is treated as missing.
                if (snapshot.diagnosticHeader.isNotBlank()) {
                    append(snapshot.diagnosticHeader)
                    append("\n\n")
                } else {
                    append("(diagnostic header unavailable for this collection)\n\n")
                }
                // The dropped marker goes above the lines, so the reader sees that the gap lies at
                // the start of the copied log.
                if (dropped > 0) {
                    append("(\u2026 $dropped older entries dropped)\n")
                }
                lines.forEach {
                    append(it)
                    append('\n')
                }
            }
        val copied =
            runCatching {
                // The cast and setPrimaryClip sit inside runCatching, so any failure becomes the
                // copy-failed toast instead of a crash.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("KM Auto log", text))
            }.isSuccess
        // The count is lines.size, the number of lines actually copied after folding and trimming,
        // not snapshot.entries.size.
        val copiedMessage = context.resources.getQuantityString(R.plurals.log_copied, lines.size, lines.size)
        Toast.makeText(context, if (copied) copiedMessage else strCopyFail, Toast.LENGTH_SHORT).show()
    }

    // Load once when the screen opens.
    LaunchedEffect(Unit) { refresh() }

    // Entries from earlier boots; the older-boots chip only shows when there are some.
    val earlierBootCount = remember(entries) { entries.count { !it.currentBoot } }

    // Filter by boot, minimum level and a case-insensitive search on tag and message.
    val filtered =
        remember(entries, query, minLevel, showOlderBoots) {
            // The query is trimmed so surrounding spaces never block a match, and a query of only
            // spaces works as no search. The `true` argument to contains makes the match ignore
            // case.
            val needle = query.trim()
            entries
                .asSequence()
                .filter { showOlderBoots || it.currentBoot }
                .filter { it.level >= minLevel }
                .filter {
                    needle.isEmpty() ||
                        it.tag.contains(needle, true) ||
                        it.message.contains(needle, true)
                }.toList()
        }

    // Remembered outside the `when` below, so the scroll position object survives while the list
    // leaves composition during loading or a placeholder.
    val listState = rememberLazyListState()
    // Keep the newest line in view whenever the shown list changes size.
    LaunchedEffect(filtered.size) {
        // Keyed on the size only, so a refresh that returns the same number of matching rows does
        // not scroll again. Index size - 1 is the last, newest row.
        if (filtered.isNotEmpty()) listState.scrollToItem(filtered.size - 1)
    }

    // Both actions call the local functions, so a refresh can start while an earlier one is still
    // running. The generation check handles that case.
    KmScaffold.Sub(
        title = stringResource(R.string.title_logs),
        onBack = onBack,
        actions = {
            IconButton(onClick = { refresh() }) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
            IconButton(onClick = { copyAll() }) {
                Icon(Icons.Filled.ContentCopy, contentDescription = null)
            }
        },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
        ) {
            Spacer(Modifier.height(8.dp))
            // Each keystroke changes query, which is one of the keys of the filtered remember, so
            // the list is filtered again as the user types.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = { Text(stringResource(R.string.log_search_hint)) },
            )
            // A minimum interactive size of 0.dp lets the chips take their natural height instead
            // of the padded touch-target size, which keeps the chip row compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the selected level chip resets the filter to VERBOSE.
                    LEVELS.forEach { level ->
                        val selected = level == minLevel
                        // The selected level is the minimum level, so choosing WARN shows WARN and
                        // ERROR rows.
                        FilterChip(
                            selected = selected,
                            onClick = { minLevel = if (selected) Log.VERBOSE else level },
                            label = {
                                Text(
                                    levelLabel(level),
                                    color = rowColor(level, isDark),
                                )
                            },
                        )
                    }
                    // If a refresh removes every earlier-boot entry, the chip disappears but
                    // showOlderBoots keeps its value. That value then changes nothing, because no
                    // entry has currentBoot false.
                    if (earlierBootCount > 0) {
                        FilterChip(
                            selected = showOlderBoots,
                            onClick = { showOlderBoots = !showOlderBoots },
                            label = { Text(stringResource(R.string.log_earlier_boots)) },
                        )
                    }
                }
            }
            // weight(1f) gives the surface all the height left under the search box and the chips.
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainer,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The order of the branches matters. While listLoading is true the spinner
                    // replaces any old list, and the no-root placeholder takes priority over the
                    // no-match placeholder.
                    when {
                        loading -> CircularProgressIndicator()
                        !hasRoot ->
                            EmptyState(
                                Icons.Filled.Lock,
                                stringResource(R.string.log_no_root),
                            )
                        filtered.isEmpty() ->
                            EmptyState(
                                Icons.Filled.Search,
                                stringResource(R.string.log_empty),
                            )
                        else ->
                            SelectionContainer {
                                // Inside SelectionContainer, text can be selected across several
                                // rows as well as copied with the toolbar action.
                                LazyColumn(
                                    state = listState,
                                    modifier =
                                        Modifier
                                            .fillMaxSize()
                                            .verticalScrollbar(
                                                listState,
                                                MaterialTheme.colorScheme.outline,
                                            ).padding(horizontal = 12.dp, vertical = 8.dp),
                                ) {
                                    // Rows are addressed by index into filtered, which is rebuilt
                                    // whenever its keys change.
                                    items(filtered.size) { i -> LogRow(filtered[i], isDark) }
                                }
                            }
                    }
                }
            }
        }
    }
}

/**
 * ERROR and any value outside VERBOSE..WARN are labelled "E".
 */
private fun levelLabel(l: Int): String =
    when (l) {
        // The letters match the characters Android itself uses for these log priorities.
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        else -> "E"
    }

/**
 * Levels outside VERBOSE..ERROR fall into the last branch and get a darker red than ERROR.
 */
private fun rowColor(
    l: Int,
    dark: Boolean,
): Color =
    when (l) {
        // Each level has one colour for a dark theme and another for a light theme. The same
        // colours are used for the rows and for the chip labels.
        Log.VERBOSE -> if (dark) Color(0xFF9E9E9E) else Color(0xFF616161)
        Log.DEBUG -> if (dark) Color(0xFF4FC3F7) else Color(0xFF1565C0)
        Log.INFO -> if (dark) Color(0xFF81C784) else Color(0xFF2E7D32)
        Log.WARN -> if (dark) Color(0xFFFFB74D) else Color(0xFFE65100)
        Log.ERROR -> if (dark) Color(0xFFE57373) else Color(0xFFC62828)
        else -> if (dark) Color(0xFFFF5252) else Color(0xFFB71C1C)
    }

// Scrollbar thumb drawn over the list content, sized and placed from the visible items.
private fun Modifier.verticalScrollbar(
    state: LazyListState,
    thumbColor: Color,
    width: Dp = 5.dp,
): Modifier =
    drawWithContent {
        // The content is drawn first, so the thumb paints on top of the rows.
        drawContent()
        val layoutInfo = state.layoutInfo
        val totalItems = layoutInfo.totalItemsCount
        val visibleItems = layoutInfo.visibleItemsInfo
        // No thumb is drawn when every item fits on screen or when nothing has been laid out yet.
        if (totalItems <= visibleItems.size || visibleItems.isEmpty()) return@drawWithContent

        val firstIndex = visibleItems.first().index
        val strokePx = width.toPx()
        val minThumb = 28.dp.toPx()
        // The thumb height is the visible share of the items, with a minimum of 28dp. For example,
        // on a 1000px list with 20 of 200 items visible the thumb is 100px; with 20 of 2000 items
        // it would be 10px and is raised to 28dp.
        val thumbHeight =
            (size.height * (visibleItems.size.toFloat() / totalItems))
                .coerceAtLeast(minThumb)
        val available = (size.height - thumbHeight).coerceAtLeast(0f)
        // The top is the first visible index divided by the last possible first index, scaled over
        // the free track. With 200 items, 20 visible and first index 90, the fraction is 90 / 180
        // = 0.5, so a 100px thumb on a 1000px track sits at 450px. coerceAtLeast(1) keeps the
        // divisor above zero.
        val thumbTop = available * (firstIndex.toFloat() / (totalItems - visibleItems.size).coerceAtLeast(1))

        // The thumb sits flush with the right edge. It is width wide, 5dp by default, with fully
        // rounded ends.
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(size.width - strokePx, thumbTop),
            size = Size(strokePx, thumbHeight),
            cornerRadius = CornerRadius(strokePx / 2f),
        )
    }
