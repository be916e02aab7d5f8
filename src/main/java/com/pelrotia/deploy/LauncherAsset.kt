/*
 * A launcher APK URL paired with the SHA-256 digest it should have.
 */
package com.pelrotia.deploy

data class LauncherAsset(
    val url: String,
    val sha256: String
)
