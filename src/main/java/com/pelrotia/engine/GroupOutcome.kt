/*
 * Lists every result judgeProjectionGroup can return, each pairing a warn flag with a readable
 * explanation of the projection display's power-group state.
 */
package com.pelrotia.engine

/**
 * Whether the projection display independently stays on while the phone screen turns off.
 */
enum class GroupOutcome(
    val warn: Boolean,
    val explanation: String,
) {
    /**
     * Returned only when both group ids were read and differ, for example 3 versus 0.
     */
    OWN_GROUP(
        warn = false,
        explanation = "projection display is in its own power group (verified by displayGroupId)",
    ),
    /**
     * Returned when both ids were read and are equal.
     */
    SHARES_PHONE_GROUP(
        warn = true,
        explanation = "projection display shares the phone panel's power group -> " +
            "it will go black when the phone screen turns off",
    ),
    /**
     * Chosen when either id is null but a claimed group name is non-null.
     */
    UNVERIFIED_CLAIMED(
        warn = false,
        explanation = "could not read displayGroupId, but our display-group claim succeeded",
    ),
    UNVERIFIED_ANCHORS_PRESENT(
        warn = true,
        explanation = "could not read displayGroupId and no private group was claimed " +
            "although the hook anchors resolved",
    ),
    /**
     * Chosen, with no ids, claim or anchors, when sdkInt is 36 or higher; below 36,
     * UNVERIFIED_LEGACY applies instead.
     */
    UNVERIFIED_ANCHORS_MISSING(
        warn = true,
        explanation = "could not read displayGroupId and the display-group hook anchors " +
            "are absent on a release expected to need them",
    ),
    UNVERIFIED_LEGACY(
        warn = false,
        explanation = "no display-group hook anchors on this platform, relying on " +
            "VIRTUAL_DISPLAY_FLAG_OWN_DISPLAY_GROUP alone",
    ),
}
