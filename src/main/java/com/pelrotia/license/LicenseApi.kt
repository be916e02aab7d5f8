package com.pelrotia.license

/**
 * The seam to the licensing server.
 */
interface LicenseApi {

    /** Mint a session. */
    suspend fun activate(
        idToken: String,
        deviceFp: String,
        devicePubB64: String,
        profile: DeviceProfile,
        force: Boolean = false,
        aaVer: String? = null,
    ): LicenseResult

    /** Check the status of a device on an account. */
    suspend fun checkDevice(
        accountId: Long,
        deviceFp: String,
    ): StatusResult

    /** Start a checkout for [plan]. */
    suspend fun checkout(
        idToken: String,
        plan: String,
    ): CheckoutResult

    /** Redeem a license [code]. */
    suspend fun redeem(
        idToken: String,
        code: String,
    ): RedeemResult

    /** Re-anchor an existing session. */
    suspend fun renew(
        idToken: String,
        deviceFp: String,
        devicePubB64: String,
        profile: DeviceProfile,
        aaVer: String? = null,
    ): LicenseResult
}
