/*
 * Names the two modes an action editor can be in: KEY and STATE.
 */
package com.pelrotia.ui.shortcuts

enum class ActionEditorMode {
    KEY,
    STATE,
}
