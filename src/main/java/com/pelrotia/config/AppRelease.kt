/*
 * Holds a release manifest and picks which release note counts as latest.
 */
package com.pelrotia.config

data class AppRelease(
    val latestVersionCode: Int,
    val url: String,
    val sha256: String?,
    val minSupported: Int,
    val releases: List<ReleaseNote>,
    val rollout: Int = 100, // 灰度百分比

    ) {
    /**
     * Uses the first note matching latestVersionCode, else the highest versionCode, or null when
     * releases is empty.
     */
    val latest: ReleaseNote?
        get() = releases.find { it.versionCode == latestVersionCode }
            ?: releases.maxByOrNull { it.versionCode }
}
