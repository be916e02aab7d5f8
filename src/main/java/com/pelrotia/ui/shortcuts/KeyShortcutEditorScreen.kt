/*
 * Compose screen that edits one key shortcut rule, or creates one when keyCode is null. It copies
 * the stored rule into local state keyed by keyCode and rebuilds a draft rule from that state on
 * every recomposition. It compares the draft with a normalized copy of the stored rule to know
 * whether leaving should ask first. The key comes from the view model's learning flow (detect) or
 * from a manual list dialog; both paths go through choose, which opens a conflict dialog when
 * another rule already uses the key. One nullable dialog variable drives every popup, so at most
 * one shows at a time; a locked gate disables the controls and closes any open dialog.
 */
package com.pelrotia.ui.shortcuts

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrotia.R
import com.pelrotia.coreapi.input.KeySelectionSource
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutRule
import com.pelrotia.shortcuts.KeyLearningResult
import com.pelrotia.ui.components.KmArrowPreference
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmPreferenceGroup
import com.pelrotia.ui.components.KmScaffold
import com.pelrotia.ui.components.KmSelectionRow
import com.pelrotia.ui.components.KmSwitchPreference
import com.pelrotia.ui.settings.MirrorGate
import com.pelrotia.ui.settings.MirrorLockedBanner
import com.pelrotia.ui.settings.SectionLabel
import kotlinx.coroutines.delay

/**
 * Every popup of the editor; the screen keeps one nullable value of this type, so showing one
 * dialog replaces any other.
 */
private enum class EditorDialog { TAP, LONG_PRESS, MANUAL_KEY, SHELL_CONFIRM, CONFLICT, DISCARD, DELETE }

/**
 * Known keys show their localized name; any other code falls back to the unknown-key text
 * formatted with the raw number.
 */
@Composable
private fun keyName(keyCode: Int): String =
    KnownAaKeys.find(keyCode)?.let { stringResource(it.nameRes) }
        ?: stringResource(R.string.key_shortcut_unknown_key, keyCode)

/**
 * InheritDefault shows the name of the current default route, and OpenApp and BringAppToFront
 * share one label, so the label alone does not tell those two apart.
 */
@Composable
private fun actionLabel(action: KeyShortcutAction, route: com.pelrotia.coreapi.input.KeyDefaultRoute): String =
    when (action) {
        KeyShortcutAction.InheritDefault ->
            stringResource(R.string.key_shortcut_action_inherit_value, defaultRouteLabel(route))
        KeyShortcutAction.AndroidAuto -> stringResource(R.string.key_shortcut_action_aa)
        KeyShortcutAction.Projection -> stringResource(R.string.key_shortcut_action_projection)
        KeyShortcutAction.OpenHome -> stringResource(R.string.key_shortcut_action_home)
        KeyShortcutAction.OpenRecents -> stringResource(R.string.key_shortcut_action_recents)
        KeyShortcutAction.ProjectionBack -> stringResource(R.string.key_shortcut_action_back)
        is KeyShortcutAction.OpenApp, is KeyShortcutAction.BringAppToFront ->
            stringResource(R.string.key_shortcut_action_front_app)
        is KeyShortcutAction.RunShell -> stringResource(R.string.key_shortcut_action_shell)
    }

/**
 * Edits the rule of [keyCode], or a new rule when it is null. The key is learned from the car
 * (detect) or picked from the known keys (manual); the rule is saved only when its key, name and
 * actions pass, after a first shell action has been confirmed. Leaving with changes asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeyShortcutEditorScreen(
    keyCode: Int?,
    vm: KeyShortcutViewModel,
    onSystemBack: () -> Unit,
    onSaved: (Int) -> Unit,
    modifier: Modifier = Modifier,
    gate: MirrorGate = MirrorGate.Open,
) {
    // Kept for choose, which runs from click handlers and effects where the composable
    // stringResource cannot be called.
    val ctx = LocalContext.current
    val state by vm.state.collectAsStateWithLifecycle()
    val locked = gate as? MirrorGate.Locked
    val editable = locked == null
    // Read once per keyCode, so later changes to state.config.rules do not replace it while the
    // same key is being edited; it is null for a new rule or when no rule has this key.
    val original = remember(keyCode) { state.config.rules.firstOrNull { it.keyCode == keyCode } }
    // Each editor field is remembered with keyCode as its key, so opening the screen for another
    // key resets all of them from the new original.
    var selectedKey by remember(keyCode) { mutableStateOf(original?.keyCode) }
    var source by remember(keyCode) {
        mutableStateOf(resolvedCarButtonSelectionSource(original, KnownAaKeys.manuallySelectableKeyCodes))
    }
    // Starts from the resolved source, but the segmented buttons change only this flag afterwards,
    // so manual is the current picking mode while source records how the chosen key was picked.
    var manual by remember(keyCode) { mutableStateOf(source == KeySelectionSource.MANUAL) }
    var name by remember(keyCode) { mutableStateOf(original?.displayName.orEmpty()) }
    var enabled by remember(keyCode) { mutableStateOf(original?.enabled ?: true) }
    // A new rule starts with InheritDefault for both tap and long press.
    var tap by remember(keyCode) { mutableStateOf(normalizeShortcutActionForEditor(original?.tapAction ?: KeyShortcutAction.InheritDefault)) }
    var longPress by remember(keyCode) { mutableStateOf(normalizeShortcutActionForEditor(original?.longPressAction ?: KeyShortcutAction.InheritDefault)) }
    // These three are not keyed on keyCode, so they survive a change of keyCode.
    var dialog by remember { mutableStateOf<EditorDialog?>(null) }
    var conflictKey by remember { mutableStateOf<Int?>(null) }
    // The name error shows only after the user has typed, so a new rule does not open with a
    // required-name error.
    var nameTouched by remember { mutableStateOf(false) }

    // The draft stays null until a key is chosen, and save does nothing while it is null; its name
    // is made single-line and trimmed, as in the saved rule.
    val draft = selectedKey?.let {
        KeyShortcutRule(it, singleLineShortcutName(name).trim(), enabled, tap, longPress, source)
    }
    // The original is normalized the same way as the editor fields, so opening a rule and changing
    // nothing compares equal to the draft instead of counting the normalization as an edit.
    val initial = original?.let {
        it.copy(tapAction = normalizeShortcutActionForEditor(it.tapAction),
            longPressAction = normalizeShortcutActionForEditor(it.longPressAction),
            selectionSource = resolvedCarButtonSelectionSource(it, KnownAaKeys.manuallySelectableKeyCodes))
    }
    // With no original, initial is null; the extra clause still counts a typed name or a
    // non-default action as a change before any key is picked, for example a new rule named "Skip"
    // with no key asks before being discarded.
    val dirty = shortcutDraftDirty(initial, draft) || (original == null && (name.isNotEmpty() || tap != KeyShortcutAction.InheritDefault || longPress != KeyShortcutAction.InheritDefault))

    /** A chosen key already used by another rule asks before going on. */
    fun choose(code: Int, how: KeySelectionSource) {
        // A key that cannot take a rule is ignored without any message.
        if (!canCreateCarKeyRule(code)) return
        // On a hit, the current selection is left as it is; the conflict dialog offers to open the
        // rule that already owns the key instead.
        val existing = existingShortcutForSelection(state.config.rules, keyCode, code)
        if (existing != null) {
            conflictKey = existing
            dialog = EditorDialog.CONFLICT
            return
        }
        selectedKey = code
        source = how
        // The key's own name fills the field only when it is blank, so a name the user typed is
        // never overwritten.
        if (name.isBlank()) KnownAaKeys.find(code)?.let { name = ctx.getString(it.nameRes) }
    }

    // Learning runs while this flag is set; leaving the screen cancels it.
    val learningRequested = remember { mutableStateOf(false) }
    DisposableEffect(vm) { ActiveLearningDisposer(learningRequested, vm) }
    val learning = state.learning
    // The effect reruns when the learning result or learned key changes; the flag check ignores
    // results this screen did not ask for.
    LaunchedEffect(learning.result, learning.keyCode) {
        if (!learningRequested.value) return@LaunchedEffect
        val target = learnedCarKeyEditTarget(learning.result, learning.keyCode)
        if (target != null) {
            learningRequested.value = false
            // choose can still divert to the conflict dialog instead of taking the learned key.
            choose(target, KeySelectionSource.DETECTED)
        } else if (learning.result != KeyLearningResult.WAITING) {
            // Any finished result without a key, such as TIMED_OUT, ends this screen's request;
            // WAITING keeps it open.
            learningRequested.value = false
        }
    }
    // Ticks once a second only while learning is active, to drive the countdown in the note below.
    // The loop reads the value captured when the effect started, and the effect is restarted when
    // active changes, which is what stops the loop.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(learning.active) {
        while (learning.active) {
            now = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }

    fun leave() {
        // A locked screen leaves without asking, since nothing there can be saved.
        if (dirty && editable) dialog = EditorDialog.DISCARD else onSystemBack()
    }
    // System back takes the same path as the toolbar back arrow.
    BackHandler { leave() }

    fun save() {
        // The edited keyCode goes along as replacingKeyCode (null for a new rule); navigation to
        // the saved key happens only when the result reports a local save, otherwise the screen
        // stays open.
        val rule = draft ?: return
        vm.saveRule(rule, replacingKeyCode = keyCode) { result ->
            if (result.localSaved) onSaved(rule.keyCode)
        }
    }

    val nameIssue = shortcutNameIssue(name)
    // The long-press action is checked only when tap has no issue, so at most one action issue is
    // reported.
    val actionIssue = shortcutActionIssue(tap) ?: shortcutActionIssue(longPress)
    // Saving needs an editable screen, no save in progress, a chosen key, and a valid name and
    // actions.
    val canSave = editable && !state.saving && draft != null && nameIssue == null && actionIssue == null

    KmScaffold.Sub(
        title = stringResource(if (original == null) R.string.key_shortcut_new_title else R.string.key_shortcut_edit_title),
        onBack = { leave() },
    ) { pad ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState()),
        ) {
            locked?.let { MirrorLockedBanner(it) }
            // These buttons switch only the picking mode; the chosen key and its source stay until
            // the user picks again or clears.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                SegmentedButton(
                    selected = !manual,
                    onClick = { manual = false },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                    enabled = editable,
                    icon = { Icon(Icons.Filled.TouchApp, contentDescription = null, modifier = Modifier.size(SegmentedButtonDefaults.IconSize)) },
                ) { Text(stringResource(R.string.key_shortcut_detect_mode)) }
                SegmentedButton(
                    selected = manual,
                    onClick = { manual = true },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                    enabled = editable,
                    icon = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null, modifier = Modifier.size(SegmentedButtonDefaults.IconSize)) },
                ) { Text(stringResource(R.string.key_shortcut_manual_mode)) }
            }
            KmPreferenceGroup(enabled = editable) {
                // Capture shows only when the view model is learning and this screen asked for it;
                // detect mode is enabled only when learning is supported, while manual mode is
                // always available on an editable screen.
                CarButtonEditor(
                    capturedKeyCode = selectedKey,
                    capturedButtonName = selectedKey?.let { keyName(it) },
                    captureSource = source.takeIf { selectedKey != null },
                    isCapturing = learning.active && learningRequested.value,
                    isShellKey = tap is KeyShortcutAction.RunShell || longPress is KeyShortcutAction.RunShell,
                    enabled = editable && (manual || state.learningSupported),
                    onPick = {
                        if (manual) {
                            // Manual mode opens the key list instead of starting learning.
                            dialog = EditorDialog.MANUAL_KEY
                        } else {
                            // The flag is set before learning starts, so the result effect above
                            // accepts the key that arrives.
                            learningRequested.value = true
                            vm.beginLearning()
                        }
                    },
                    onClear = {
                        selectedKey = null
                        source = null
                    },
                )
            }
            // Why detection can't run, or how long the car waits for a key.
            val learnNote = when {
                // The checks run in order, so the manual note wins over every learning state, and
                // a timeout shows before the connection and support notes.
                manual -> stringResource(R.string.key_shortcut_manual_official_note)
                learning.active && learningRequested.value -> {
                    // Remaining whole seconds, clamped at zero: an expiry 7,400 ms away shows 7,
                    // and an already passed expiry shows 0.
                    val left = ((learning.expiresAtElapsedMs - now) / 1000).toInt().coerceAtLeast(0)
                    pluralStringResource(R.plurals.key_shortcut_learning_waiting, left, left) + "\n" +
                        stringResource(R.string.key_shortcut_learning_navigation)
                }
                // The timeout note stays until the learning result changes.
                learning.result == KeyLearningResult.TIMED_OUT -> stringResource(R.string.key_shortcut_learning_timed_out)
                !state.projectionConnected -> stringResource(R.string.key_shortcut_learn_disconnected_short)
                !state.learningSupported -> stringResource(R.string.key_shortcut_learn_unsupported_short)
                else -> null
            }
            learnNote?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 28.dp),
                )
            }
            // Typed text passes through the same single-line filter as the draft, and any edit
            // marks the field as touched.
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = singleLineShortcutName(it)
                    nameTouched = true
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                label = { Text(stringResource(R.string.key_shortcut_name)) },
                singleLine = true,
                enabled = editable,
                isError = nameTouched && nameIssue != null,
                supportingText = nameIssue?.takeIf { nameTouched }?.let { issue ->
                    {
                        // Each name issue maps to its own message; the text shows only once the
                        // field is touched.
                        Text(
                            stringResource(
                                when (issue) {
                                    KeyShortcutNameIssue.REQUIRED -> R.string.key_shortcut_name_required
                                    KeyShortcutNameIssue.TOO_LONG -> R.string.key_shortcut_name_too_long
                                },
                            ),
                        )
                    }
                },
            )
            KmPreferenceGroup(enabled = editable) {
                KmSwitchPreference(
                    title = stringResource(R.string.key_shortcut_rule_enabled),
                    checked = enabled,
                    enabled = editable,
                ) { enabled = it }
                KmArrowPreference(
                    title = stringResource(R.string.key_shortcut_tap),
                    value = actionLabel(tap, state.config.defaultRoute),
                    enabled = editable,
                ) { dialog = EditorDialog.TAP }
                // The divider under long press is drawn only when the delete row follows it.
                KmArrowPreference(
                    title = stringResource(R.string.key_shortcut_long_press),
                    summary = stringResource(R.string.key_shortcut_long_press_summary),
                    value = actionLabel(longPress, state.config.defaultRoute),
                    showDivider = original != null,
                    enabled = editable,
                ) { dialog = EditorDialog.LONG_PRESS }
                // Delete is offered only for a rule that already exists.
                if (original != null) {
                    KmArrowPreference(
                        title = stringResource(R.string.key_shortcut_delete),
                        showDivider = false,
                        enabled = editable,
                    ) { dialog = EditorDialog.DELETE }
                }
            }
            // Only the missing-app issue gets a message here; any other action issue just keeps
            // save disabled.
            if (actionIssue == KeyShortcutActionIssue.APP_REQUIRED) {
                Text(
                    stringResource(R.string.key_shortcut_app_required),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 28.dp),
                )
            }
            // When a first shell confirmation is needed, save runs only after the user confirms in
            // SHELL_CONFIRM; otherwise it runs directly.
            Button(
                onClick = {
                    if (needsFirstShellConfirmation(original, tap, longPress)) dialog = EditorDialog.SHELL_CONFIRM
                    else save()
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // The label switches to the saving text while the view model reports a save in
                // progress.
                Text(stringResource(if (state.saving) R.string.key_shortcut_saving else R.string.btn_save))
            }
        }
    }

    // A lock that arrives while a dialog is open closes it.
    LaunchedEffect(editable) { if (!editable) dialog = null }
    // Shared dismiss handler for every dialog.
    val close = { dialog = null }
    when (dialog) {
        // One picker serves both actions; isTap decides which field receives the result, and a
        // null pick is stored as InheritDefault.
        EditorDialog.TAP, EditorDialog.LONG_PRESS -> {
            val isTap = dialog == EditorDialog.TAP
            ActionPickerDialog(
                title = stringResource(if (isTap) R.string.key_shortcut_tap else R.string.key_shortcut_long_press),
                subtitle = selectedKey?.let { keyName(it) },
                initial = if (isTap) tap else longPress,
                mode = ActionEditorMode.KEY,
                defaultRoute = state.config.defaultRoute,
                onDismiss = close,
                onSave = { action ->
                    dialog = null
                    val picked = action ?: KeyShortcutAction.InheritDefault
                    if (isTap) tap = picked else longPress = picked
                },
            )
        }
        EditorDialog.MANUAL_KEY -> KmDialog(
            onDismissRequest = close,
            title = stringResource(R.string.key_shortcut_choose_button),
            dismissText = stringResource(R.string.btn_cancel),
            content = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Keys are listed under their groups, and the row for the current key is
                    // marked selected.
                    KnownAaKeys.manualGroups.forEach { (group, keys) ->
                        SectionLabel(
                            stringResource(
                                when (group) {
                                    ManualKeyGroup.MEDIA -> R.string.key_shortcut_manual_group_media
                                    ManualKeyGroup.PHONE -> R.string.key_shortcut_manual_group_phone
                                    ManualKeyGroup.APP_BUTTONS -> R.string.key_shortcut_manual_group_apps
                                    ManualKeyGroup.SYSTEM -> R.string.key_shortcut_manual_group_system
                                },
                            ),
                        )
                        keys.forEach { key ->
                            KmSelectionRow(
                                label = stringResource(key.nameRes),
                                description = stringResource(key.summaryRes),
                                selected = key.keyCode == selectedKey,
                            ) {
                                // The dialog is cleared before choose, because choose may set
                                // CONFLICT; the opposite order would close the conflict dialog at
                                // once.
                                dialog = null
                                choose(key.keyCode, KeySelectionSource.MANUAL)
                            }
                        }
                    }
                }
            },
        )
        // Confirming runs the same save as the save button.
        EditorDialog.SHELL_CONFIRM -> KmDialog(
            onDismissRequest = close,
            title = stringResource(R.string.key_shortcut_shell_confirm_title),
            text = stringResource(R.string.key_shortcut_shell_confirm_message),
            confirmText = stringResource(R.string.key_shortcut_shell_confirm),
            onConfirm = {
                dialog = null
                save()
            },
            isDestructive = true,
            dismissText = stringResource(R.string.btn_cancel),
        )
        EditorDialog.CONFLICT -> {
            // Captured now so the confirm handler uses the conflicting key shown in this dialog.
            // Confirming sends that key to onSaved, which opens the other rule and drops this
            // draft; dirty only changes the wording.
            val other = conflictKey
            KmDialog(
                onDismissRequest = close,
                title = stringResource(R.string.key_shortcut_already_configured_title),
                text = stringResource(
                    if (dirty) R.string.key_shortcut_already_configured_dirty_message
                    else R.string.key_shortcut_already_configured_message,
                ),
                confirmText = stringResource(if (dirty) R.string.key_shortcut_discard_and_edit else R.string.key_shortcut_edit_existing),
                onConfirm = {
                    dialog = null
                    if (other != null) onSaved(other)
                },
                dismissText = stringResource(R.string.btn_cancel),
            )
        }
        // Confirming leaves without saving, skipping the dirty check in leave.
        EditorDialog.DISCARD -> KmDialog(
            onDismissRequest = close,
            title = stringResource(R.string.key_shortcut_discard_title),
            text = stringResource(R.string.key_shortcut_discard_message),
            confirmText = stringResource(R.string.key_shortcut_discard_confirm),
            onConfirm = {
                dialog = null
                onSystemBack()
            },
            isDestructive = true,
            dismissText = stringResource(R.string.btn_cancel),
        )
        // Deletion goes through the view model, and the screen leaves only when the result reports
        // a local save.
        EditorDialog.DELETE -> KmDialog(
            onDismissRequest = close,
            title = stringResource(R.string.key_shortcut_delete_confirm_title),
            text = stringResource(R.string.key_shortcut_delete_confirm_message),
            confirmText = stringResource(R.string.key_shortcut_delete_confirm),
            onConfirm = {
                dialog = null
                original?.let { rule -> vm.deleteRule(rule.keyCode) { if (it.localSaved) onSystemBack() } }
            },
            isDestructive = true,
            dismissText = stringResource(R.string.btn_cancel),
        )
        // No dialog is open.
        null -> Unit
    }
}
