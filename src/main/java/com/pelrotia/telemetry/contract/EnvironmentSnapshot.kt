/*
 * Holds one device and environment state record, which is carried by HealthSnapshotCompleted. Each
 * constructor property is a plain read-only value, and schemaVersion is added from the companion
 * constant. Equality and hashing both go through the private fields() list, so they always agree
 * with each other.
 */
package com.pelrotia.telemetry.contract

/**
 * Sanitized environment snapshot carried by the `health_snapshot_completed`
 * product event. Equality and hash code are computed over every constructor
 * field.
 */
class EnvironmentSnapshot(
    val rootManager: String,
    val rootVersion: String?,
    val zygiskState: String,
    val runtimeId: String?,
    val runtimeVersion: String?,
    val androidRelease: String,
    val sdk: Int,
    val manufacturer: String,
    val model: String,
    val rom: String,
    val aaVersionName: String?,
    val aaVersionCode: Long?,
    val gmsPresent: Boolean,
    val gmsVersion: String?,
    val launcherPackage: String?,
    val launcherVersionName: String?,
    val launcherVersionCode: Long?,
    val moduleDeployed: Boolean,
    val moduleInjected: Boolean,
    val moduleVersion: String?,
    val moduleFpCurrent: String?,
    val moduleFpDeployed: String?,
    val moduleFpRunning: String?,
    val injectFpCurrent: String?,
    val injectFpRunning: String?,
    val coreKeyPresent: Boolean,
    val coreLoadable: Boolean?,
    val coreCachedVersion: String?,
    val mirrorState: String,
    val accountActionRequired: Boolean,
) {
    /**
     * This is not a constructor parameter and is left out of fields(), so it never affects equals
     * or hashCode; every instance gets the same constant.
     */
    val schemaVersion: Int = SCHEMA_VERSION

    /**
     * The list must name every constructor property; a property added to the constructor but not
     * listed here is ignored by equals and hashCode. List equality compares element by element in
     * order, and null equals null.
     */
    private fun fields(): List<Any?> = listOf(
        rootManager,
        rootVersion,
        zygiskState,
        runtimeId,
        runtimeVersion,
        androidRelease,
        sdk,
        manufacturer,
        model,
        rom,
        aaVersionName,
        aaVersionCode,
        gmsPresent,
        gmsVersion,
        launcherPackage,
        launcherVersionName,
        launcherVersionCode,
        moduleDeployed,
        moduleInjected,
        moduleVersion,
        moduleFpCurrent,
        moduleFpDeployed,
        moduleFpRunning,
        injectFpCurrent,
        injectFpRunning,
        coreKeyPresent,
        coreLoadable,
        coreCachedVersion,
        mirrorState,
        accountActionRequired,
    )

    /**
     * Each call builds two fresh lists; an EnvironmentSnapshot compared with any other type
     * returns false through the is check.
     */
    override fun equals(other: Any?): Boolean =
        other is EnvironmentSnapshot && other.fields() == fields()

    /**
     * List.hashCode combines the element hashes in order, so snapshots that are equal by fields()
     * always hash alike.
     */
    override fun hashCode(): Int = fields().hashCode()

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
