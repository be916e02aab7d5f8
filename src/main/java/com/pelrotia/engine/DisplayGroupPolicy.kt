package com.pelrotia.engine

/**
 * Classifies whether a newly-created projection display was actually placed in
 * a private DisplayGroup. The default group follows the phone panel's power state.
 *
 * Pure functions only: no Android or Hook types.
 */
object DisplayGroupPolicy {

    /** Android 16 API level. */
    private const val ANDROID_16_API: Int = 36

    /**
     * Group names reuse the display name's suffix, so "KmDisplay-42" maps to
     * "pelrotia.projection.42", one group per display.
     */
    const val GROUP_NAME_PREFIX: String = "pelrotia.projection."
    const val DISPLAY_NAME_PREFIX: String = "KmDisplay-"

    /** Method name of the display-update hook anchor. */
    const val DISPLAY_UPDATE_METHOD: String = "updateLogicalDisplaysLocked"

    /**
     * Projection display names are generated as `KmDisplay-<timestamp>`.
     */
    @JvmStatic
    fun isProjectionDisplay(displayName: String?): Boolean =
        displayName != null && displayName.startsWith(DISPLAY_NAME_PREFIX)

    @JvmStatic
    fun groupNameFor(displayName: String?): String? {
        // Null and non-projection names return null here, which the !! below relies on.
        if (!isProjectionDisplay(displayName)) return null
        val unique = displayName!!.removePrefix(DISPLAY_NAME_PREFIX)
        return GROUP_NAME_PREFIX + unique
    }

    @JvmStatic
    fun newDisplayName(timestampMs: Long): String = DISPLAY_NAME_PREFIX + timestampMs

    /**
     * Among overloads with the same name, prefer the one with the most parameters
     * without depending on its exact parameter types.
     */
    @JvmStatic
    fun pickDisplayUpdateAnchor(
        declaredMethods: Array<out java.lang.reflect.Method>,
    ): java.lang.reflect.Method? {
        // No matching method gives a null anchor; on equal parameter counts the first one in array
        // order wins.
        val candidates = declaredMethods.filter { it.name == DISPLAY_UPDATE_METHOD }
        return candidates.maxByOrNull { it.parameterCount }
    }

    /**
     * Only claim when the current name is empty, preserving an existing
     * group and ensuring each projection display receives its own private group.
     */
    @JvmStatic
    fun shouldClaimGroup(displayName: String?, currentGroupName: String?): Boolean =
        isProjectionDisplay(displayName) && currentGroupName.isNullOrEmpty()

    /**
     * Evidence-based policy. A resolved `displayGroupId` comparison wins over any
     * claim or anchor presence; otherwise the claim, then anchor presence, then the
     * SDK level decide the unverified outcome.
     */
    @JvmStatic
    fun judgeProjectionGroup(
        projectionGroupId: Int?,
        phoneGroupId: Int?,
        claimedGroupName: String?,
        anchorsAvailable: Boolean,
        sdkInt: Int,
    ): GroupOutcome {
        // Only two known ids count as verified; if either is null, the weaker evidence below
        // decides.
        if (projectionGroupId != null && phoneGroupId != null) {
            return if (projectionGroupId != phoneGroupId) {
                GroupOutcome.OWN_GROUP
            } else {
                GroupOutcome.SHARES_PHONE_GROUP
            }
        }
        // Any non-null claimed name counts as a claim, even an empty one.
        if (claimedGroupName != null) {
            return GroupOutcome.UNVERIFIED_CLAIMED
        }
        if (anchorsAvailable) {
            return GroupOutcome.UNVERIFIED_ANCHORS_PRESENT
        }
        // Below API 36, missing anchors are expected and do not warn.
        return if (shouldWarnMissingAnchors(sdkInt)) {
            GroupOutcome.UNVERIFIED_ANCHORS_MISSING
        } else {
            GroupOutcome.UNVERIFIED_LEGACY
        }
    }

    @JvmStatic
    fun shouldWarnMissingAnchors(sdkInt: Int): Boolean = sdkInt >= ANDROID_16_API
}
