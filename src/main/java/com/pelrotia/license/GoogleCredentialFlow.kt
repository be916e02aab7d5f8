package com.pelrotia.license

/**
 * Constants follow declaration order, so reordering them changes their ordinal values.
 */
internal enum class GoogleCredentialFlow {
    AuthorizedAccounts,
    AllDeviceAccounts,
    SignInButton,
}
