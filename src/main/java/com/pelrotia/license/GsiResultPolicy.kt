package com.pelrotia.license

/** Maps Play services status codes to an [AuthOutcome.FailKind]. */
internal object GsiResultPolicy {
    private const val SIGN_IN_CANCELLED = 12501
    private const val COMMON_CANCELED = 16
    private const val COMMON_NETWORK_ERROR = 7

    /**
     * Both cancel codes give CANCELLED, and every other code, including unlisted ones, gives
     * UNKNOWN.
     */
    fun forApiStatus(statusCode: Int): AuthOutcome.FailKind =
        when (statusCode) {
            SIGN_IN_CANCELLED,
            COMMON_CANCELED -> AuthOutcome.FailKind.CANCELLED
            COMMON_NETWORK_ERROR -> AuthOutcome.FailKind.NETWORK
            else -> AuthOutcome.FailKind.UNKNOWN
        }

    /** Kind for a sign-in result that finished with neither success nor any status data. */
    val DISMISSED_WITHOUT_STATUS: AuthOutcome.FailKind = AuthOutcome.FailKind.UNKNOWN
}
