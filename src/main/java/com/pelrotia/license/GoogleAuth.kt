package com.pelrotia.license

/** Source of a Google ID token for the licence server. */
interface GoogleAuth {
    /** [silent] = true never shows UI. */
    suspend fun idToken(silent: Boolean): AuthOutcome
}
