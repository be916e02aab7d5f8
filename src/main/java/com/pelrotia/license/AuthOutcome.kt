package com.pelrotia.license

/** What the identity step produced. */
sealed interface AuthOutcome {
    /** An ID token obtained for the account. */
    data class Token(val idToken: String) : AuthOutcome

    /** No usable account was available on this device. */
    data object NoAccount : AuthOutcome

    /** The step failed; [kind] says why. */
    data class Failed(val kind: FailKind) : AuthOutcome

    /**
     * The kinds a Failed outcome can carry; NoAccount is reported separately, not as a kind.
     */
    enum class FailKind { CANCELLED, NETWORK, NO_GMS, TIMEOUT, UNKNOWN }
}
