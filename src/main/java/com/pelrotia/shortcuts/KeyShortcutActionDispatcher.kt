/*
 * Routes a key press through a shortcut config to a backend and reports a
 * KeyShortcutDispatchResult. The config's revision is checked against the requested one first,
 * then the key must have an enabled rule, then KeyShortcutPolicy resolves the gesture. Keys sent
 * to projection become a click, and Execute actions are gated on projection readiness before the
 * backend runs them. Shell commands hand back whatever result backend.runShell returns.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyGesture
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutConfig
import com.pelrotia.coreapi.input.KeyShortcutPolicy
import com.pelrotia.coreapi.input.ResolvedKeyAction

class KeyShortcutActionDispatcher(
    private val backend: KeyShortcutActionBackend
) {
    fun dispatch(
        config: KeyShortcutConfig,
        keyCode: Int,
        gesture: KeyGesture,
        requestedRevision: Long
    ): KeyShortcutDispatchResult {
        // A config whose revision differs from the requested one yields STALE before any rule
        // lookup, e.g. revision 7 against requestedRevision 6.
        if (config.revision != requestedRevision) return KeyShortcutDispatchResult.STALE

        // Only keys with an enabled rule are handled here.
        val enabledRule = config.rules.firstOrNull { it.enabled && it.keyCode == keyCode }
            ?: return KeyShortcutDispatchResult.REJECTED

        return when (val resolved = KeyShortcutPolicy.resolve(config, keyCode, gesture)) {
            // Leaving the key to Android Auto counts as REJECTED for this dispatcher.
            ResolvedKeyAction.PassToAndroidAuto -> KeyShortcutDispatchResult.REJECTED
            ResolvedKeyAction.SendToProjection -> {
                // A projection that isn't ready gives UNAVAILABLE, and a false return from
                // sendProjectionClick gives FAILED.
                if (!backend.projectionReady) {
                    KeyShortcutDispatchResult.UNAVAILABLE
                } else if (backend.sendProjectionClick(keyCode)) {
                    KeyShortcutDispatchResult.ACCEPTED
                } else {
                    KeyShortcutDispatchResult.FAILED
                }
            }
            else -> {
                // Any resolution other than Execute is reported as REJECTED.
                val action = (resolved as? ResolvedKeyAction.Execute)?.action
                    ?: return KeyShortcutDispatchResult.REJECTED
                // This first pass only gates: RunShell returns straight away, projection-bound
                // actions stop with UNAVAILABLE while projection isn't ready, and the remaining
                // variants fall through.
                when (action) {
                    is KeyShortcutAction.RunShell ->
                        return backend.runShell(keyCode, gesture, requestedRevision, action.command)

                    KeyShortcutAction.OpenHome,
                    KeyShortcutAction.OpenRecents,
                    KeyShortcutAction.ProjectionBack,
                    is KeyShortcutAction.OpenApp,
                    is KeyShortcutAction.BringAppToFront -> {
                        if (!backend.projectionReady) return KeyShortcutDispatchResult.UNAVAILABLE
                    }

                    KeyShortcutAction.AndroidAuto,
                    KeyShortcutAction.InheritDefault,
                    KeyShortcutAction.Projection -> Unit
                }

                // Variants with no backend call here map to false and so report FAILED.
                val accepted = when (action) {
                    KeyShortcutAction.OpenHome -> backend.openHome()
                    KeyShortcutAction.OpenRecents -> backend.openRecents()
                    KeyShortcutAction.ProjectionBack -> backend.projectionBack()
                    is KeyShortcutAction.OpenApp -> backend.openApp(action.packageName, action.userId)
                    is KeyShortcutAction.BringAppToFront -> backend.bringAppToFront(action.packageName, action.userId)
                    KeyShortcutAction.AndroidAuto,
                    KeyShortcutAction.InheritDefault,
                    KeyShortcutAction.Projection,
                    is KeyShortcutAction.RunShell -> false
                }
                if (accepted) KeyShortcutDispatchResult.ACCEPTED else KeyShortcutDispatchResult.FAILED
            }
        }
    }
}
