package com.pelrotia.ui.aa

import java.util.Collections
import java.util.IdentityHashMap

/** Exact throwable type names treated as rebindable call failures; see [hasTypeInChain]. */
internal val REBINDABLE_CALL_FAILURE_TYPES =
    setOf("android.os.RemoteException")

/**
 * Returns the first distinct, non-null candidate other than [failedTarget] that is
 * launchable; candidates are tried in order.
 */
internal fun firstAvailableProjectionFallback(
    failedTarget: String,
    candidates: List<String?>,
    isLaunchable: (String) -> Boolean,
): String? = candidates.asSequence()
    .filterNotNull()
    .filter { it != failedTarget }
    .distinct()
    .firstOrNull(isLaunchable)

/** Checks every class in the cause chain against [typeNames], stopping at cycles. */
internal fun Throwable.hasTypeInChain(typeNames: Set<String>): Boolean {
    // An identity set stops the loop on a cause cycle even when a throwable overrides equals.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var cursor: Throwable? = this
    while (cursor != null && seen.add(cursor)) {
        var type: Class<*>? = cursor.javaClass
        // Superclasses are walked too, so subclasses of a listed type such as DeadObjectException
        // also match.
        while (type != null) {
            if (type.name in typeNames) return true
            type = type.superclass
        }
        cursor = cursor.cause
    }
    return false
}

/**
 * Picks the launcher (the configured startup package if launchable, else the fallback if
 * launchable) and the home package (the configured home if launchable, else the launcher).
 */
internal fun resolveProjectionLaunchTargets(
    configuredStartup: String?,
    configuredHome: String?,
    fallbackLauncher: String,
    isLaunchable: (String) -> Boolean,
): ProjectionLaunchTargets {
    // If neither the startup nor the fallback is launchable, the launcher is null, and an
    // unlaunchable home then falls back to null as well.
    val selectedStartup = configuredStartup?.takeIf(isLaunchable)
    val selectedLauncher = selectedStartup
        ?: fallbackLauncher.takeIf(isLaunchable)
    return ProjectionLaunchTargets(
        selectedLauncher,
        configuredHome?.takeIf(isLaunchable) ?: selectedLauncher,
    )
}
