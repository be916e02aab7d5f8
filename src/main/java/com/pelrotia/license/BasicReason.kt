package com.pelrotia.license

/** Why basic isn't active. */
enum class BasicReason { NO_LICENSE, WRONG_DEVICE, EXPIRED, REVOKED }
