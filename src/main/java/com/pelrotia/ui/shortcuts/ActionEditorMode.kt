package com.pelrotia.ui.shortcuts

/**
 * The editor has exactly these two modes, KEY and STATE.
 */
internal enum class ActionEditorMode {
    KEY,
    STATE,
}
