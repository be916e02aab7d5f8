/*
 * Stores license state in one device-protected SharedPreferences file: the signed envelope, the
 * plan/status pair, and a core delivery made of a JSON pointer, a wrapped key, an aa version and
 * two millisecond timestamps. Each save is one androidx edit block, so keys written together are
 * applied together. The envelope and plan/status keys form one set and the five core keys another,
 * and each set has its own clear method.
 */
package com.pelrotia.license

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

/**
 * License persistence in device-protected SharedPreferences: the signed
 * envelope, the entitlement plan/status and the core delivery (pointer,
 * wrapped key and timestamps).
 */
class PrefsLicenseStore(ctx: Context) : LicenseStore {

    // Device-protected storage, so no Activity context is needed.
    private val p: SharedPreferences =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences("km_license", Context.MODE_PRIVATE)

    override fun loadEnvelope(): String? = p.getString(K_ENVELOPE, null)

    override fun saveEnvelope(json: String) {
        p.edit { putString(K_ENVELOPE, json) }
    }

    /**
     * Either element is null when its key was never written or has been removed.
     */
    override fun loadPlanStatus(): Pair<String?, String?> =
        p.getString(K_PLAN, null) to p.getString(K_STATUS, null)

    /**
     * Passing null to putString removes that key, so a null plan or status reads back as null.
     */
    override fun savePlanStatus(plan: String?, status: String?) {
        p.edit {
            putString(K_PLAN, plan)
            putString(K_STATUS, status)
        }
    }

    /**
     * Returns 0L when no check has been stored yet.
     */
    override fun loadCoreCheckAt(): Long = p.getLong(K_CORE_CHECK_AT, 0L)

    override fun saveCoreCheckAt(epochMs: Long) {
        p.edit { putLong(K_CORE_CHECK_AT, epochMs) }
    }

    /**
     * Both the pointer and the wrapped key must be present. A missing r2_url, version or sha256
     * makes getString throw, and runCatching turns that into null. A missing min_core_api reads as
     * 0.
     */
    override fun loadCoreDelivery(): CoreBundle? {
        val ptr = p.getString(K_CORE_PTR, null) ?: return null
        val wrapped = p.getString(K_CORE_WRAP, null) ?: return null
        // A malformed pointer reads as no delivery.
        return runCatching {
            val json = JSONObject(ptr)
            CoreBundle(
                CorePtr(
                    json.getString("r2_url"),
                    json.getString("version"),
                    json.getString("sha256"),
                    json.optInt("min_core_api", 0),
                ),
                wrapped,
            )
        }.getOrNull()
    }

    override fun saveCoreDelivery(bundle: CoreBundle, aaVer: String?) {
        // This is read before the edit below overwrites K_CORE_WRAP, so the stamp decision sees
        // the wrapped key that was stored before this save.
        val needStamp = shouldStampCoreKeyTime(p.getString(K_CORE_WRAP, null))
        // The same timestamp is written to K_CORE_AT, when stamped, and to K_CORE_CHECK_AT.
        val now = System.currentTimeMillis()
        p.edit {
            putString(
                K_CORE_PTR,
                JSONObject()
                    .put("r2_url", bundle.corePtr.r2Url)
                    .put("version", bundle.corePtr.version)
                    .put("sha256", bundle.corePtr.sha256)
                    .put("min_core_api", bundle.corePtr.minCoreApi)
                    .toString(),
            )
            putString(K_CORE_WRAP, bundle.coreKeyWrapped)
            if (needStamp) {
                putLong(K_CORE_AT, now)
            }
            // A null or blank aaVer keeps the aa version that was stored before.
            if (!aaVer.isNullOrBlank()) {
                putString(K_CORE_AA_VER, aaVer)
            }
            putLong(K_CORE_CHECK_AT, now)
        }
    }

    override fun loadCoreAaVer(): String? = p.getString(K_CORE_AA_VER, null)

    /**
     * The core delivery keys stay in place; clearCoreDelivery removes them.
     */
    override fun clear() {
        p.edit {
            remove(K_ENVELOPE)
            remove(K_PLAN)
            remove(K_STATUS)
        }
    }

    override fun clearCoreDelivery() {
        p.edit {
            remove(K_CORE_PTR)
            remove(K_CORE_WRAP)
            remove(K_CORE_AT)
            remove(K_CORE_AA_VER)
            remove(K_CORE_CHECK_AT)
        }
    }

    private companion object {
        const val K_ENVELOPE = "license_envelope"
        const val K_PLAN = "ent_plan"
        const val K_STATUS = "ent_status"

        // Core delivery: pointer, wrapped core key and two timestamps.
        const val K_CORE_PTR = "core_ptr"
        const val K_CORE_WRAP = "core_key_wrapped"
        const val K_CORE_AT = "core_key_cached_at" // ms — when the wrapped core key was stamped
        const val K_CORE_AA_VER = "core_aa_ver" // last delivered aa_version
        const val K_CORE_CHECK_AT = "core_check_at" // ms — last core delivery check
    }
}
