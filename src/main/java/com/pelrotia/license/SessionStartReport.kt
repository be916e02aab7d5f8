package com.pelrotia.license

/** What is shown for a session-start checkpoint; [warn] marks reports
 *  that are shown as warnings. */
enum class SessionStartReport(val warn: Boolean) {
    /** Nothing new to show. */
    NONE(warn = false),

    HEALTHY(warn = false),

    /**
     * The YET and PENDING forms come from the attach checkpoint and do not warn. Their confirmed
     * counterparts do.
     */
    NO_SESSION_YET(warn = false),

    NO_SESSION_CONFIRMED(warn = true),

    ATTACHMENT_RECOVERY_PENDING(warn = false),

    ATTACHMENT_RECOVERY_CONFIRMED(warn = true),

    PROVIDER_UNREACHABLE(warn = true),
}
