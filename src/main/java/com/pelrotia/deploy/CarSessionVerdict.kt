package com.pelrotia.deploy

/**
 * Verdict of the car-session probe. [treatAsLive] tells callers whether they
 * must behave as if a session were live.
 */
enum class CarSessionVerdict(val treatAsLive: Boolean) {
    /** The probe found a session. */
    LIVE(treatAsLive = true),

    /** The probe ran and found no session. */
    NOT_LIVE(treatAsLive = false),

    /** The probe itself failed, so a live session is assumed. */
    UNKNOWN_ASSUME_LIVE(treatAsLive = true),

    /** No root was available to run the probe. */
    NO_ROOT(treatAsLive = false),
    /**
     * A failed probe is treated as live, but a missing root is treated as not live.
     */
    ;
}
