/*
 * Shows a Compose dialog where the user picks a key-shortcut action. The pending pick lives in
 * local state and reaches onSave only when Save is pressed. The mode decides which rows appear:
 * STATE adds a "none" row, and KEY adds routing, recents, back and the group headings. Two nested
 * dialogs, the app picker and the shell editor, are opened by boolean flags. They write their
 * result back into the same choice state, so the rows, descriptions and Save button pick it up on
 * the next recomposition.
 */
package com.pelrotia.ui.shortcuts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.coreapi.input.KeyDefaultRoute
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmSelectionRow
import com.pelrotia.ui.settings.EditDialog
import com.pelrotia.ui.settings.PackagePickerDialog
import com.pelrotia.ui.settings.appDisplayLabel

/**
 * The initial value only seeds the pick. onSave receives whatever is chosen when Save is pressed,
 * which may be null if the "none" row was picked or if initial was null and nothing was changed.
 */
@Composable
fun ActionPickerDialog(
    title: String,
    subtitle: String? = null,
    initial: KeyShortcutAction?,
    mode: ActionEditorMode,
    defaultRoute: KeyDefaultRoute,
    onDismiss: () -> Unit,
    onSave: (KeyShortcutAction?) -> Unit,
) {
    val context: Context = LocalContext.current
    // The remember call has no key, so a new initial passed while the dialog stays in composition
    // does not reset the user's pending pick.
    var choice by remember { mutableStateOf<KeyShortcutAction?>(initial) }
    var showAppPicker by remember { mutableStateOf(false) }
    var showShellEditor by remember { mutableStateOf(false) }
    // This value is recomputed on every recomposition. BringAppToFront and OpenApp both yield
    // their package, which feeds the app row's description and the picker's preselection. Every
    // other action yields null.
    val chosenPackage = choice.let { action ->
        when (action) {
            is KeyShortcutAction.BringAppToFront -> action.packageName
            is KeyShortcutAction.OpenApp -> action.packageName
            else -> null
        }
    }
    // This is null unless a RunShell is chosen. When set, it supplies the shell row's description
    // and the editor's starting text.
    val selectedShell = choice as? KeyShortcutAction.RunShell
    // Save is gated on shortcutActionIssue. A null pick is checked as if it were OpenHome, so
    // picking "none" passes exactly when OpenHome would.
    KmDialog(
        onDismissRequest = onDismiss,
        title = title,
        confirmText = stringResource(R.string.btn_save),
        onConfirm = { onSave(choice) },
        confirmEnabled = shortcutActionIssue(choice ?: KeyShortcutAction.OpenHome) == null,
        dismissText = stringResource(R.string.btn_cancel),
        startPadding = 8.dp,
        content = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // No subtitle row is drawn when subtitle is null.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                // Tapping this row sets the pick to null, which is passed through to onSave
                // unchanged.
                if (mode == ActionEditorMode.STATE) {
                    // Only STATE mode offers an explicit "none" choice.
                    KmSelectionRow(
                        label = stringResource(R.string.automation_action_none),
                        symbol = Icons.Filled.Block,
                        selected = choice == null,
                    ) { choice = null }
                }
                // Routing choices are offered only in KEY mode.
                if (mode == ActionEditorMode.KEY) {
                    ActionGroupLabel(R.string.key_shortcut_action_group_routing)
                    // The inherit label embeds the label of the current defaultRoute, so the row
                    // shows which route inheriting falls back to.
                    KmSelectionRow(
                        label = stringResource(R.string.key_shortcut_action_inherit_value, defaultRouteLabel(defaultRoute)),
                        symbol = Icons.AutoMirrored.Filled.AltRoute,
                        selected = choice == KeyShortcutAction.InheritDefault,
                    ) { choice = KeyShortcutAction.InheritDefault }
                    KmSelectionRow(
                        label = stringResource(R.string.key_shortcut_action_aa),
                        symbol = Icons.Filled.DirectionsCar,
                        selected = choice == KeyShortcutAction.AndroidAuto,
                    ) { choice = KeyShortcutAction.AndroidAuto }
                    KmSelectionRow(
                        label = stringResource(R.string.key_shortcut_action_projection),
                        symbol = Icons.Filled.Cast,
                        selected = choice == KeyShortcutAction.Projection,
                        compact = false,
                    ) { choice = KeyShortcutAction.Projection }
                    // This heading comes after the routing rows and sits above the Home, Recents,
                    // Back and app rows that follow.
                    ActionGroupLabel(R.string.key_shortcut_action_group_projection)
                }

                // Home is offered in every mode.
                KmSelectionRow(
                    label = stringResource(R.string.key_shortcut_action_home),
                    symbol = Icons.Filled.Home,
                    selected = choice == KeyShortcutAction.OpenHome,
                ) { choice = KeyShortcutAction.OpenHome }

                // Recents and Back are offered only in KEY mode.
                if (mode == ActionEditorMode.KEY) {
                    KmSelectionRow(
                        label = stringResource(R.string.key_shortcut_action_recents),
                        symbol = Icons.Filled.History,
                        selected = choice == KeyShortcutAction.OpenRecents,
                    ) { choice = KeyShortcutAction.OpenRecents }
                    KmSelectionRow(
                        label = stringResource(R.string.key_shortcut_action_back),
                        symbol = Icons.AutoMirrored.Filled.ArrowBack,
                        selected = choice == KeyShortcutAction.ProjectionBack,
                    ) { choice = KeyShortcutAction.ProjectionBack }
                }

                // A blank or missing package gives no description, and appDisplayLabel is called
                // only for a non-blank package.
                val appLabel = chosenPackage?.takeIf { it.isNotBlank() }?.let {
                    appDisplayLabel(context, it)
                }
                // The row counts as selected for both app action types. Tapping it opens the
                // picker rather than setting the pick directly, so the pick changes only once a
                // package comes back.
                KmSelectionRow(
                    label = stringResource(R.string.key_shortcut_action_front_app),
                    description = appLabel,
                    symbol = Icons.Filled.Apps,
                    selected = choice is KeyShortcutAction.BringAppToFront ||
                        choice is KeyShortcutAction.OpenApp,
                    compact = mode == ActionEditorMode.KEY,
                ) { showAppPicker = true }

                // The Advanced heading appears only in KEY mode, while the shell row below it is
                // shown in every mode.
                if (mode == ActionEditorMode.KEY) ActionGroupLabel(R.string.key_shortcut_action_group_advanced)
                // Tapping this row opens the editor. A blank command shows no description.
                KmSelectionRow(
                    label = stringResource(R.string.key_shortcut_action_shell),
                    description = selectedShell?.command?.takeIf { it.isNotBlank() },
                    symbol = Icons.Filled.Terminal,
                    selected = choice is KeyShortcutAction.RunShell,
                    compact = false,
                ) { showShellEditor = true }
            }
        },
    )
    // A null result closes the picker and leaves the pick as it was.
    PackagePickerDialog(
        show = showAppPicker,
        title = stringResource(R.string.key_shortcut_choose_app),
        launchableOnly = false,
        "",
        selected = chosenPackage,
        onSelect = { packageName ->
            showAppPicker = false
            if (packageName != null) {
                // The picker always produces BringAppToFront, even if the previous pick was
                // OpenApp. For example, OpenApp("a") followed by picking "b" becomes
                // BringAppToFront("b", 0).
                choice = KeyShortcutAction.BringAppToFront(packageName = packageName, 0)
            }
        },
        onDismiss = { showAppPicker = false },
    )
    // The editor starts from the current command, or an empty string when no shell action is
    // chosen.
    EditDialog(
        show = showShellEditor,
        label = stringResource(R.string.key_shortcut_shell_command),
        initial = selectedShell?.command.orEmpty(),
        keyboardType = KeyboardType.Text,
        singleLine = true,
        onSave = { command ->
            showShellEditor = false
            val clean = command.trim()
            // Reject blank commands and commands longer than 2048 UTF-8 bytes.
            if (clean.isNotBlank() && clean.toByteArray(Charsets.UTF_8).size <= 2048) {
                // This is reached only for accepted input. A rejected command keeps the previous
                // pick, even though the editor has already closed. The limit counts bytes, not
                // characters: "  ls  " becomes "ls" and passes, 1024 two-byte characters make
                // exactly 2048 bytes and pass, and 1025 of them fail.
                choice = KeyShortcutAction.RunShell(clean)
            }
        },
        onDismiss = { showShellEditor = false },
    )
}
