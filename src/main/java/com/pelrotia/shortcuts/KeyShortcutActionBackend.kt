/*
 * Adds to the standalone contract a projection key click and a shell run reporting a dispatch
 * result.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyGesture

interface KeyShortcutActionBackend : StandaloneActionBackend {
    fun sendProjectionClick(keyCode: Int): Boolean

    fun runShell(
        keyCode: Int,
        gesture: KeyGesture,
        revision: Long,
        command: String,
    ): KeyShortcutDispatchResult
}
