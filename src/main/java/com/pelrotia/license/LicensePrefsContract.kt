package com.pelrotia.license

/** Prefs keys used for license state. */
object LicensePrefsContract {
    /**
     * Stored key strings; renaming one loses the value already saved under it.
     */
    const val ENTITLEMENT_STATUS = "ent_status"
    const val ENVELOPE = "license_envelope"
    const val DEVICE_PUBLIC_KEY = "device_pub"
}
