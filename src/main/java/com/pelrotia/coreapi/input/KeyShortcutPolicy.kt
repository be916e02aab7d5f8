/*
 * Turns a key code and gesture into a routing decision using the config's rules, falling back to
 * the config's default route.
 */
package com.pelrotia.coreapi.input

object KeyShortcutPolicy {
    fun resolve(
        config: KeyShortcutConfig,
        keyCode: Int,
        gesture: KeyGesture,
    ): ResolvedKeyAction {
        // Protected keys bypass the config entirely, even when an enabled rule exists for them.
        if (ProtectedControllerKeys.contains(keyCode)) return ResolvedKeyAction.PassToAndroidAuto
        // Only the first enabled rule for this key counts; disabled rules and later duplicates are
        // ignored.
        val rule = config.rules.firstOrNull { it.keyCode == keyCode && it.enabled }
        val action = when (gesture) {
            KeyGesture.TAP -> rule?.tapAction
            KeyGesture.LONG_PRESS -> rule?.longPressAction
        } ?: KeyShortcutAction.InheritDefault

        // No matching rule and an explicit InheritDefault both end up here.
        if (action == KeyShortcutAction.InheritDefault) {
            return defaultAction(config.defaultRoute)
        }
        // Routing actions map to routes; every other action is wrapped in Execute.
        return when (action) {
            KeyShortcutAction.AndroidAuto -> ResolvedKeyAction.PassToAndroidAuto
            KeyShortcutAction.Projection -> ResolvedKeyAction.SendToProjection
            else -> ResolvedKeyAction.Execute(action)
        }
    }

    private fun defaultAction(route: KeyDefaultRoute): ResolvedKeyAction {
        return when (route) {
            KeyDefaultRoute.ANDROID_AUTO -> ResolvedKeyAction.PassToAndroidAuto
            KeyDefaultRoute.PROJECTION -> ResolvedKeyAction.SendToProjection
        }
    }
}
