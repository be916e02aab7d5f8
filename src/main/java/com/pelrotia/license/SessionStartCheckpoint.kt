package com.pelrotia.license

/** Which checkpoint a session-start observation belongs to. */
enum class SessionStartCheckpoint {
    /**
     * Earlier checkpoint. Misses judged here map to the not-yet or pending reports, which do not
     * warn.
     */
    FACET_ATTACHED,

    /**
     * Later checkpoint. The same verdicts map to the confirmed reports, which warn.
     */
    PROJECTION_RUNNING,
}
