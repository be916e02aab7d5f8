package com.pelrotia.license

/** Why a device is gated instead of entitled. */
enum class GateReason {
    NO_LICENSE,
    NO_GOOGLE_ACCOUNT,
    WRONG_DEVICE,
    DEVICE_INACTIVE,
    ENTITLEMENT_EXPIRED,
    SIGN_IN_FAILED,
    SIGN_IN_CANCELLED,
    NETWORK_ERROR,
    NO_GMS,
}
