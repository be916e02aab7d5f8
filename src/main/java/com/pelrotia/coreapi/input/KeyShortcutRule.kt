/*
 * Per-key settings; a disabled rule is skipped, and InheritDefault defers to the config's default
 * route.
 */
package com.pelrotia.coreapi.input

data class KeyShortcutRule(
    val keyCode: Int,
    val displayName: String,
    val enabled: Boolean = true,
    val tapAction: KeyShortcutAction = KeyShortcutAction.InheritDefault,
    val longPressAction: KeyShortcutAction = KeyShortcutAction.InheritDefault,
    val selectionSource: KeySelectionSource? = null,
)
