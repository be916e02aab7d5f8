/*
 * The three possible results of resolving a key: pass through, send to projection, or execute an
 * action.
 */
package com.pelrotia.coreapi.input

sealed interface ResolvedKeyAction {
    data object PassToAndroidAuto : ResolvedKeyAction
    data object SendToProjection : ResolvedKeyAction
    data class Execute(val action: KeyShortcutAction) : ResolvedKeyAction
}
