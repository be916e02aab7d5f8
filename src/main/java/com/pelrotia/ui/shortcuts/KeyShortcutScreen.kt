/*
 * Renders the key-shortcut settings screen: a default-route picker, the list of per-key rules and
 * an add row, all driven by a KeyShortcutUiState that the view model exposes as a flow.
 * KeyShortcutScreen collects that state and maps the MirrorGate to an editable flag, then hands
 * everything to the stateless KeyShortcutScreenContent, which the previews also call directly with
 * fixed state. Content keeps two dialog flags of its own: the route chooser, and a confirmation
 * that must be accepted before the Projection route is written. Save results arrive through
 * state.lastSave and are shown once as a snackbar, after which the view model is told to clear
 * them.
 */
package com.pelrotia.ui.shortcuts

import android.view.KeyEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrotia.R
import com.pelrotia.coreapi.input.KeyDefaultRoute
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutConfig
import com.pelrotia.coreapi.input.KeyShortcutRule
import com.pelrotia.ui.components.KmArrowPreference
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmPreferenceGroup
import com.pelrotia.ui.components.KmSelectionRow
import com.pelrotia.ui.settings.MirrorGate
import com.pelrotia.ui.settings.MirrorLockedBanner
import com.pelrotia.ui.theme.KmTheme
import kotlinx.coroutines.launch

/**
 * Fixed sample state shared by all four previews; the rules are given out of key-code order so the
 * sorted list can be seen, and revision and hotAppliedRevision are both 3.
 */
internal val shortcutPreviewState = KeyShortcutUiState(
    KeyShortcutConfig(
        revision = 3L,
        rules = listOf(
            KeyShortcutRule(
                KeyEvent.KEYCODE_MEDIA_NEXT,
                "Next track",
                tapAction = KeyShortcutAction.AndroidAuto,
                longPressAction = KeyShortcutAction.OpenApp("com.example.music", 0),
            ),
            KeyShortcutRule(KeyEvent.KEYCODE_SEARCH, "Search", false, KeyShortcutAction.ProjectionBack),
        ),
    ),
    true,
    true,
    hotAppliedRevision = 3L,
)

@Composable
fun KeyShortcutScreen(
    model: KeyShortcutViewModel,
    onAddClick: () -> Unit,
    onRuleClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    gate: MirrorGate = MirrorGate.Open,
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Only a Locked gate blocks editing; Open or any other gate leaves locked null, so editable
    // becomes true and no banner is shown.
    val locked = gate as? MirrorGate.Locked
    KeyShortcutScreenContent(
        state = state,
        onAddClick = onAddClick,
        onRuleClick = onRuleClick,
        modifier = modifier,
        scrollState = scrollState,
        editable = locked == null,
        locked = locked,
        onDefaultRouteSelected = model::setDefaultRoute,
        onSaveMessageConsumed = model::clearSaveMessage,
    )
}

@Composable
internal fun KeyShortcutScreenContent(
    state: KeyShortcutUiState,
    onAddClick: () -> Unit,
    onRuleClick: (Int) -> Unit,
    editable: Boolean,
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    locked: MirrorGate.Locked? = null,
    onDefaultRouteSelected: (KeyDefaultRoute) -> Unit = {},
    onSaveMessageConsumed: () -> Unit = {},
) {
    // 默认按键动作选择框：行点击 → 弹对话框选 AA / 投屏；选 Projection 才追加一道确认。
    var showDefaultRoute by remember { mutableStateOf(false) }
    // Set only from the chooser's Projection row, so the Projection route is written only after
    // this second dialog is confirmed.
    var confirmProjectionDefault by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Closes both dialogs as soon as editing is locked, so a dialog left open cannot write a route
    // the gate now forbids.
    LaunchedEffect(editable) {
        if (!editable) {
            showDefaultRoute = false
            confirmProjectionDefault = false
        }
    }
    // With no save result there is nothing to report, and shortcutSaveUiStatus is not consulted at
    // all.
    val saveText = if (state.lastSave == null) {
        null
    } else {
        when (shortcutSaveUiStatus(state)) {
            // NONE and SAVING give no text, so the snackbar appears only once a save has a final
            // outcome.
            KeyShortcutSaveUiStatus.NONE,
            KeyShortcutSaveUiStatus.SAVING -> null
            KeyShortcutSaveUiStatus.FAILED -> stringResource(R.string.key_shortcut_save_failed)
            KeyShortcutSaveUiStatus.NEXT_CONNECTION -> stringResource(R.string.key_shortcut_saved_next_connection)
            KeyShortcutSaveUiStatus.APPLIED -> stringResource(R.string.key_shortcut_saved_applied)
            // Uses the same string as the pending banner, so a pending save is announced once in
            // the snackbar and also stays visible in the banner.
            KeyShortcutSaveUiStatus.PENDING -> stringResource(R.string.key_shortcut_pending_apply)
        }
    }
    val backupWarning = if (showShortcutBackupWarning(state.lastSave)) {
        stringResource(R.string.key_shortcut_backup_failed)
    } else {
        null
    }
    // Runs again each time lastSave changes; for example, a failed save with a failed backup gives
    // two messages joined into one two-line snackbar.
    LaunchedEffect(state.lastSave) {
        val messages = listOfNotNull(saveText, backupWarning)
        if (messages.isNotEmpty()) {
            val text = messages.joinToString("\n")
            // Launched in the remembered composition scope, not in this effect, so the snackbar
            // keeps showing if consuming the message changes lastSave and restarts this effect.
            scope.launch { snackbar.showSnackbar(text) }
            // Called right after the snackbar is queued, so the same save result is not shown
            // again on the next recomposition.
            onSaveMessageConsumed()
        }
    }
    // The Box layers the snackbar host over the scrolling column, so the column fills the screen
    // and the snackbar is aligned to the Box rather than placed in the list.
    Box(modifier = modifier.fillMaxSize()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
    ) {
        locked?.let { MirrorLockedBanner(it) }
        // Pending state is shown as a card that stays above the groups for as long as
        // showShortcutPendingApply holds, unlike the one-off snackbar.
        if (showShortcutPendingApply(state)) {
            ShortcutPendingApplyBanner()
        }
        KmPreferenceGroup(title = stringResource(R.string.key_shortcut_default_group)) {
            KmArrowPreference(
                title = stringResource(R.string.key_shortcut_default_fallback),
                summary = stringResource(R.string.key_shortcut_default_fallback_summary),
                icon = Icons.Filled.DirectionsCar,
                value = stringResource(
                    if (state.config.defaultRoute == KeyDefaultRoute.PROJECTION)
                        R.string.key_shortcut_route_projection
                    else
                        R.string.key_shortcut_route_aa,
                ),
                showDivider = false,
                enabled = editable,
            ) { showDefaultRoute = true }
        }
        // Rules and the default route come from the same saved config, so inherited actions are
        // labelled with the route that is currently stored.
        ShortcutRulesSection(
            rules = state.config.rules,
            defaultRoute = state.config.defaultRoute,
            editable = editable,
            onAddClick = onAddClick,
            onRuleClick = onRuleClick,
        )
        Spacer(Modifier.height(24.dp))
    }
    SnackbarHost(
        hostState = snackbar,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(16.dp),
    )
    } // Box 结束（Snackbar 浮在底部，不压在滚动列上）

    // The chooser receives editable as well, so its rows are disabled if the screen is locked
    // while it is open.
    if (showDefaultRoute) {
        DefaultRouteDialog(
            route = state.config.defaultRoute,
            editable = editable,
            onDismiss = { showDefaultRoute = false },
            onAndroidAutoSelected = {
                showDefaultRoute = false
                onDefaultRouteSelected(KeyDefaultRoute.ANDROID_AUTO)
            },
            onProjectionSelected = {
                // 选 Projection 先弹确认框，确认后才写入
                showDefaultRoute = false
                confirmProjectionDefault = true
            },
        )
    }

    // Confirm checks editable again, so a lock that arrives while this dialog is showing prevents
    // the write even though the dialog closes.
    if (confirmProjectionDefault) {
        KmDialog(
            title = stringResource(R.string.key_shortcut_projection_confirm_title),
            confirmText = stringResource(R.string.btn_ok),
            onConfirm = {
                confirmProjectionDefault = false
                if (editable) {
                    // This is the only call that sets the Projection route; Android Auto is
                    // written directly from the chooser.
                    onDefaultRouteSelected(KeyDefaultRoute.PROJECTION)
                }
            },
            onDismissRequest = { confirmProjectionDefault = false },
            dismissText = stringResource(R.string.btn_cancel),
            content = {
                Text(stringResource(R.string.key_shortcut_route_projection_choice_summary))
            },
        )
    }
}

@Composable
private fun DefaultRouteDialog(
    route: KeyDefaultRoute,
    editable: Boolean,
    onDismiss: () -> Unit,
    onAndroidAutoSelected: () -> Unit,
    onProjectionSelected: () -> Unit,
) {
    // Has no confirm button: tapping a row is the choice, and the row for the current route is
    // drawn as selected.
    KmDialog(
        onDismissRequest = onDismiss,
        title = stringResource(R.string.key_shortcut_default_group),
        content = {
            Column {
                // Picking Android Auto closes the chooser and writes at once through the caller's
                // callback.
                KmSelectionRow(
                    label = stringResource(R.string.key_shortcut_route_aa),
                    description = stringResource(R.string.key_shortcut_route_aa_choice_summary),
                    symbol = Icons.Filled.DirectionsCar,
                    selected = route == KeyDefaultRoute.ANDROID_AUTO,
                    enabled = editable,
                ) { onAndroidAutoSelected() }
                // The Projection row only reports the choice; the caller decides whether to
                // confirm first.
                KmSelectionRow(
                    label = stringResource(R.string.key_shortcut_route_projection),
                    description = stringResource(R.string.key_shortcut_route_projection_choice_summary),
                    symbol = Icons.Filled.Gamepad,
                    selected = route == KeyDefaultRoute.PROJECTION,
                    enabled = editable,
                    showDivider = false,
                ) { onProjectionSelected() }
            }
        },
    )
}

/** 快捷键改动尚待应用时的醒目提示横幅。 */
@Composable
private fun ShortcutPendingApplyBanner() {
    // Uses the primary container colour so the notice stands apart from the preference groups
    // around it.
    KmCard(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        containerColor = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Text(
            text = stringResource(R.string.key_shortcut_pending_apply),
            modifier = Modifier.padding(12.dp),
        )
    }
}

@Composable
private fun ShortcutRulesSection(
    rules: List<KeyShortcutRule>,
    defaultRoute: KeyDefaultRoute,
    editable: Boolean,
    onAddClick: () -> Unit,
    onRuleClick: (Int) -> Unit,
) {
    // The add row is always last, so an empty rule list still shows a way to add the first rule.
    KmPreferenceGroup(title = stringResource(R.string.key_shortcut_custom_group)) {
        // Sorted by key code for display, and clicks pass the key code rather than a list
        // position; in the preview, Search comes before Next track because its key code is lower.
        rules.sortedBy { it.keyCode }.forEach { rule ->
            val summary = stringResource(
                R.string.key_shortcut_rule_summary,
                shortcutActionLabel(rule.tapAction, defaultRoute),
                shortcutActionLabel(rule.longPressAction, defaultRoute),
            )
            // Shows tap and long-press action labels in one summary line; the trailing value
            // appears only for a disabled rule and stays empty otherwise.
            KmArrowPreference(
                title = rule.displayName,
                summary = summary,
                icon = carButtonIcon(rule.keyCode),
                value = if (rule.enabled) null else stringResource(R.string.key_shortcut_disabled),
                showDivider = true,
                enabled = editable,
            ) { onRuleClick(rule.keyCode) }
        }
        KmArrowPreference(
            title = stringResource(R.string.key_shortcut_add),
            summary = stringResource(R.string.key_shortcut_add_summary),
            icon = Icons.Filled.Add,
            showDivider = false,
            enabled = editable,
        ) { onAddClick() }
    }
}

/**
 * Maps an action to its display text; only InheritDefault needs the route, because its label
 * includes the inherited route's name.
 */
@Composable
private fun shortcutActionLabel(action: KeyShortcutAction, route: KeyDefaultRoute): String {
    // 继承默认时显示已保存的默认路由名。
    return when (action) {
        // In the preview, an inherited action with the default route ANDROID_AUTO would read as
        // inheriting the Android Auto label.
        KeyShortcutAction.InheritDefault ->
            stringResource(R.string.key_shortcut_action_inherit_value, defaultRouteLabel(route))
        else -> stringResource(
            when (action) {
                KeyShortcutAction.AndroidAuto -> R.string.key_shortcut_action_aa
                KeyShortcutAction.Projection -> R.string.key_shortcut_action_projection
                KeyShortcutAction.OpenHome -> R.string.key_shortcut_action_home
                KeyShortcutAction.OpenRecents -> R.string.key_shortcut_action_recents
                KeyShortcutAction.ProjectionBack -> R.string.key_shortcut_action_back
                is KeyShortcutAction.OpenApp,
                is KeyShortcutAction.BringAppToFront -> R.string.key_shortcut_action_front_app
                is KeyShortcutAction.RunShell -> R.string.key_shortcut_action_shell
                // Listed only so the inner when covers every action; the outer when has already
                // returned for InheritDefault, so this branch is never reached.
                KeyShortcutAction.InheritDefault -> error("handled above")
            },
        )
    }
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun KeyShortcutScreenPreviewLight() = KmTheme(darkTheme = false) {
    // Light and dark previews share the same state and differ only in theme.
    KeyShortcutScreenContent(state = shortcutPreviewState, onAddClick = {}, onRuleClick = {}, editable = true)
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun KeyShortcutScreenPreviewDark() = KmTheme(darkTheme = true) {
    KeyShortcutScreenContent(state = shortcutPreviewState, onAddClick = {}, onRuleClick = {}, editable = true)
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun KeyShortcutScreenPreviewEmpty() = KmTheme(darkTheme = false) {
    // Empties the rule list while keeping the rest of the sample state, leaving the default group,
    // the add row and any banners.
    KeyShortcutScreenContent(
        state = shortcutPreviewState.copy(config = shortcutPreviewState.config.copy(rules = emptyList())),
        onAddClick = {},
        onRuleClick = {},
        editable = true,
    )
}

@Preview(showBackground = true, widthDp = 360)
@Composable
private fun KeyShortcutScreenPreviewReadOnly() = KmTheme(darkTheme = false) {
    // Passes editable false without a Locked gate, so every row is disabled but no lock banner is
    // drawn.
    KeyShortcutScreenContent(state = shortcutPreviewState, onAddClick = {}, onRuleClick = {}, editable = false)
}
