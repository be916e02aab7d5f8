/*
 * Holds two lists, each pairing a hook with its resolver, compared by value as a data class.
 */
package com.pelrotia.engine.hook

import com.pelrotia.coreapi.version.AaHook
import com.pelrotia.coreapi.version.HookResolver

internal data class ResolvePhase(
    val dexKitHooks: List<Pair<AaHook, HookResolver>>,
    val applicable: List<Pair<AaHook, HookResolver>>,
)
