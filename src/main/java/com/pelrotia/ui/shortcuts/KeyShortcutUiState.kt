/*
 * Immutable state for the key-shortcut screen; hotAppliedRevision starts at -1, and
 * hotApplyInFlightRevision is null unless a saved revision is waiting for live acknowledgement.
 */
package com.pelrotia.ui.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutConfig
import com.pelrotia.shortcuts.KeyShortcutSaveResult

data class KeyShortcutUiState(
    val config: KeyShortcutConfig = KeyShortcutConfig(),
    val projectionConnected: Boolean = false,
    val learningSupported: Boolean = false,
    val learning: KeyShortcutLearningUi = KeyShortcutLearningUi(),
    val saving: Boolean = false,
    val lastSave: KeyShortcutSaveResult? = null,
    val hotAppliedRevision: Long = -1L,
    val hotApplyInFlightRevision: Long? = null,
)
