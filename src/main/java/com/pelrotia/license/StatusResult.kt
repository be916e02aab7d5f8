package com.pelrotia.license

/** Device status together with the entitlement snapshot it was reported with. */
data class StatusResult(val device: DeviceStatus, val entitlement: EntitlementSnapshot)
