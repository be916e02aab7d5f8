/*
 * Stateless editor rules for key shortcuts. They validate names and actions, gate shell
 * confirmation, key learning and rule creation, and merge an edited rule into a config. The save
 * helpers rank KeyShortcutUiState flags into one status, reusing showShortcutPendingApply for the
 * pending case.
 */
package com.pelrotia.ui.shortcuts

import com.pelrotia.coreapi.input.KeySelectionSource
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutConfig
import com.pelrotia.coreapi.input.KeyShortcutRule
import com.pelrotia.coreapi.input.ProtectedControllerKeys
import com.pelrotia.shortcuts.KeyLearningResult
import com.pelrotia.shortcuts.KeyShortcutSaveResult

/**
 * A run of CR and LF characters is one match, so a CRLF pair becomes one space, not two.
 */
private val shortcutNameLineBreaks = Regex("""[\r\n]+""")

internal fun singleLineShortcutName(name: String): String =
    shortcutNameLineBreaks.replace(name, " ")

/**
 * True only when the new tap or long-press action runs a shell command and the original rule had
 * no shell action in either slot. A null original counts as having none, so original tap RunShell
 * with new long-press RunShell gives false.
 */
internal fun needsFirstShellConfirmation(
    original: KeyShortcutRule?,
    tapAction: KeyShortcutAction,
    longPressAction: KeyShortcutAction,
): Boolean {
    val requestsShell = tapAction is KeyShortcutAction.RunShell ||
            longPressAction is KeyShortcutAction.RunShell
    val originalAllowsShell = original != null &&
            (original.tapAction is KeyShortcutAction.RunShell ||
                    original.longPressAction is KeyShortcutAction.RunShell)
    return requestsShell && !originalAllowsShell
}

internal fun shortcutNameIssue(name: String): KeyShortcutNameIssue? = when {
    name.isBlank() -> KeyShortcutNameIssue.REQUIRED
    // Counts code points, not UTF-16 chars: 40 emoji pass although the string length is 80.
    name.codePointCount(0, name.length) > 40 -> KeyShortcutNameIssue.TOO_LONG
    else -> null
}

/**
 * App actions need a non-blank package and a non-negative userId; other action types are never
 * flagged here.
 */
internal fun shortcutActionIssue(action: KeyShortcutAction): KeyShortcutActionIssue? =
    when (action) {
        is KeyShortcutAction.OpenApp ->
            KeyShortcutActionIssue.APP_REQUIRED.takeIf {
                action.packageName.isBlank() || action.userId < 0
            }
        is KeyShortcutAction.BringAppToFront ->
            KeyShortcutActionIssue.APP_REQUIRED.takeIf {
                action.packageName.isBlank() || action.userId < 0
            }
        is KeyShortcutAction.RunShell -> when {
            action.command.isBlank() -> KeyShortcutActionIssue.COMMAND_REQUIRED
            // The limit is in UTF-8 bytes: 1000 three-byte characters make 3000 bytes and fail.
            action.command.toByteArray(Charsets.UTF_8).size > 2048 -> {
                KeyShortcutActionIssue.COMMAND_TOO_LONG
            }
            else -> null
        }
        else -> null
    }

/**
 * Returns the selected key code when a rule other than the one being edited already uses it.
 */
internal fun existingShortcutForSelection(
    rules: List<KeyShortcutRule>,
    editingKeyCode: Int?,
    selectedKeyCode: Int,
): Int? {
    // Reselecting the key already being edited is no conflict, even if a rule for it exists.
    if (selectedKeyCode == editingKeyCode || rules.isEmpty()) return null
    return selectedKeyCode.takeIf { rules.any { it.keyCode == selectedKeyCode } }
}

/** Learning needs a connected projection that has acknowledged the current config revision. */
internal fun canLearnCarKey(
    projectionConnected: Boolean,
    configRevision: Long,
    acknowledgedRevision: Long,
): Boolean = projectionConnected && acknowledgedRevision >= configRevision

internal fun canCreateCarKeyRule(keyCode: Int): Boolean =
    keyCode !in ProtectedControllerKeys

/**
 * Yields the key only for a LEARNED result on a key outside ProtectedControllerKeys; otherwise
 * null.
 */
internal fun learnedCarKeyEditTarget(result: KeyLearningResult, keyCode: Int?): Int? =
    keyCode?.takeIf {
        result == KeyLearningResult.LEARNED && canCreateCarKeyRule(it)
    }

internal fun shortcutDraftDirty(initial: KeyShortcutRule?, current: KeyShortcutRule?): Boolean =
    initial != current

/**
 * OpenApp becomes BringAppToFront with the same package and userId; every other action is returned
 * unchanged.
 */
internal fun normalizeShortcutActionForEditor(action: KeyShortcutAction): KeyShortcutAction =
    when (action) {
        is KeyShortcutAction.OpenApp -> KeyShortcutAction.BringAppToFront(
            action.packageName,
            action.userId,
        )
        else -> action
    }

/**
 * Removes any rule on the new key and any rule on the replaced key, then appends the new rule
 * last. Moving a rule from key 24 to 25 leaves one rule, for 25. A null replacingKeyCode removes
 * only the new key's rule.
 */
internal fun replaceShortcutRule(
    config: KeyShortcutConfig,
    rule: KeyShortcutRule,
    replacingKeyCode: Int?,
): KeyShortcutConfig = config.copy(
    rules = config.rules.filterNot { it.keyCode == rule.keyCode || it.keyCode == replacingKeyCode } + rule,
)

/**
 * Rules without a stored selection source show Manual when their key is manually selectable,
 * otherwise Detected.
 */
internal fun resolvedCarButtonSelectionSource(
    rule: KeyShortcutRule?,
    manuallySelectableKeyCodes: Set<Int>,
): KeySelectionSource? = rule?.selectionSource ?: rule?.let {
    // Reached only when the rule has no stored source; a null rule gives null.
    if (it.keyCode in manuallySelectableKeyCodes) {
        KeySelectionSource.MANUAL
    } else {
        KeySelectionSource.DETECTED
    }
}

/**
 * True only when the local save succeeded but the root backup did not; a null result shows no
 * warning.
 */
internal fun showShortcutBackupWarning(result: KeyShortcutSaveResult?): Boolean =
    result?.let { it.localSaved && !it.rootBackupSaved } == true

/**
 * Example: connected, nothing in flight, config revision 5 and hot-applied revision 4 give true.
 */
internal fun showShortcutPendingApply(state: KeyShortcutUiState): Boolean =
    state.projectionConnected &&
            state.hotApplyInFlightRevision == null &&
            state.config.revision > state.hotAppliedRevision

/**
 * Branch order sets priority: an active save, then a failed local save, then an in-flight hot
 * apply, then a pending apply. A successful save reads APPLIED when connected and NEXT_CONNECTION
 * otherwise; no save result gives NONE.
 */
internal fun shortcutSaveUiStatus(state: KeyShortcutUiState): KeyShortcutSaveUiStatus = when {
    state.saving -> KeyShortcutSaveUiStatus.SAVING
    state.lastSave?.localSaved == false -> KeyShortcutSaveUiStatus.FAILED
    // No save status while a hot apply is in flight.
    state.hotApplyInFlightRevision != null -> KeyShortcutSaveUiStatus.NONE
    showShortcutPendingApply(state) -> KeyShortcutSaveUiStatus.PENDING
    state.lastSave?.localSaved == true && state.projectionConnected ->
        KeyShortcutSaveUiStatus.APPLIED
    state.lastSave?.localSaved == true -> KeyShortcutSaveUiStatus.NEXT_CONNECTION
    else -> KeyShortcutSaveUiStatus.NONE
}
