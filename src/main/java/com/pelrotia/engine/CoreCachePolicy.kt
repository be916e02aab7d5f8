package com.pelrotia.engine

import com.pelrotia.license.CorePtr

/**
 * Pure decision for whether the app should attempt to fetch an R2 core at all.
 *
 * The server's [CorePtr.minCoreApi] is the upgrade gate: a core that requires a newer core api
 * than this build has is never fetched. No network, no I/O here — the caller performs the fetch;
 * this only answers "should we?".
 */
object CoreCachePolicy {

    /**
     * @param ptr the delivery pointer, or null if there is none.
     * @param haveCoreApi the core-api version this build supports.
     * @param cachedVersion the currently cached core's version, or null if none is cached.
     */
    fun decide(
        ptr: CorePtr?,
        haveCoreApi: Int,
        cachedVersion: String?,
    ): Decision = when {
        ptr == null -> Decision.NoPtr
        // The api gate is checked before the cache match, so a cached version whose minCoreApi
        // exceeds this build still yields SkipApiTooOld.
        haveCoreApi < ptr.minCoreApi -> Decision.SkipApiTooOld(required = ptr.minCoreApi, have = haveCoreApi)
        // Plain string equality: any other advertised version, older or newer, leads to Fetch.
        cachedVersion == ptr.version -> Decision.AlreadyCached(ptr.version)
        else -> Decision.Fetch(ptr, ptr.version)
    }

    /**
     * Exactly one outcome per call; only Fetch should lead the caller to download.
     */
    sealed class Decision {
        /** No delivery pointer — keep bundled/cached. */
        object NoPtr : Decision()

        /** The advertised version is the one already cached. */
        data class AlreadyCached(val version: String) : Decision()

        /** The advertised version is not cached and we satisfy its api requirement — worth fetching. */
        data class Fetch(val ptr: CorePtr, val version: String) : Decision()

        /** The advertised core requires a newer core-api than we have — do NOT fetch. */
        data class SkipApiTooOld(val required: Int, val have: Int) : Decision()
    }
}
