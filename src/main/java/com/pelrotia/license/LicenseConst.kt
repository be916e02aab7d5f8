package com.pelrotia.license

/** Single declared home for license-client wiring. */
object LicenseConst {
    /** Worker base URL the license API is called against; the system property `pelrotia.license.url` overrides it. */
    val WORKER_BASE_URL: String
        get() = System.getProperty("pelrotia.license.url", "https://api.license-service.example")

    /** Google Sign-In server (Web) OAuth client id. */
    const val GOOGLE_SERVER_CLIENT_ID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Name of the prefs store; a new name reads none of the values saved under the old one.
     */
    const val PREFS_NAME = "km_license"
}
