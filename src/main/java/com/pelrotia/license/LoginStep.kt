package com.pelrotia.license

/**
 * Steps of the login chain: a credential manager call with its flow, Google
 * Sign-In, or the legacy path.
 */
internal sealed interface LoginStep {
    /**
     * Carries its flow, so two CredMan steps with different flows are different values.
     */
    data class CredMan(val flow: GoogleCredentialFlow) : LoginStep
    data object GoogleSignIn : LoginStep
    data object Legacy : LoginStep
}
