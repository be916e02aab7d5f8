package com.pelrotia.license

/** Outcome of a redeem attempt as seen by the caller. */
sealed class RedeemOutcome {
    data class Success(val entitlementExp: Long) : RedeemOutcome()
    /**
     * NeedsLogin and NeedsTransfer carry no payload. Only Success and Error hold data.
     */
    object NeedsLogin : RedeemOutcome()
    data class Error(val code: String) : RedeemOutcome()
    object NeedsTransfer : RedeemOutcome()
}
