package com.pelrotia.license

/** The two renewal todo states. */
enum class TodoKind {
    /** Renewal is coming up soon. */
    RENEW_SOON,

    /** Time has expired. */
    RENEW_EXPIRED,
}
