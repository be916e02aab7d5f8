package com.pelrotia.license

/**
 * The interpretation of a start-session checkpoint, kept apart from whether
 * it is reported again.
 */
enum class SessionStartVerdict {
    /** The session is active and its car start was observed. */
    HEALTHY,

    /** The session is active, but no car start has been observed. */
    ATTACHMENT_RECOVERED,

    /**
     * A snapshot was read, but it is inactive.
     */
    NO_VISIBLE_SESSION,

    /**
     * No snapshot could be read at all.
     */
    PROVIDER_UNREACHABLE,
}
