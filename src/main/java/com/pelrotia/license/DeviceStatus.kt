package com.pelrotia.license

/** The server's view of this device's seat; UNKNOWN when the status call failed. */
enum class DeviceStatus { ACTIVE, INACTIVE, UNKNOWN }
