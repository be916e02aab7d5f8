/*
 * Steps that planKeyShortcutHotApply can choose after a shortcut config is saved.
 */
package com.pelrotia.shortcuts

enum class KeyShortcutHotApplyAction {
    NONE,
    DEFER_GEARHEAD_REFRESH,
    RESTART_IDLE_GEARHEAD
}
