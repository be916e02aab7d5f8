package com.pelrotia.license

interface LicenseStore {
    fun loadEnvelope(): String?
    fun saveEnvelope(json: String)
    fun clear()
    fun loadPlanStatus(): Pair<String?, String?>
    fun savePlanStatus(plan: String?, status: String?)

    fun loadCoreDelivery(): CoreBundle?
    fun saveCoreDelivery(bundle: CoreBundle, aaVer: String? = null)
    fun clearCoreDelivery()
    fun loadCoreAaVer(): String?

    /**
     * When the current core key was issued (epoch ms), or `0L` if unknown.
     */
    fun loadCoreCheckAt(): Long = 0L
    /**
     * Both defaults go together: with neither overridden, saved times are dropped and
     * loadCoreCheckAt always returns 0L.
     */
    fun saveCoreCheckAt(epochMs: Long) = Unit
}

/**
 * Whether caching a core delivery should stamp "the core key is fresh": only when there is
 * no previously cached wrapped key.
 */
fun shouldStampCoreKeyTime(previousWrapped: String?): Boolean =
    previousWrapped.isNullOrBlank()
