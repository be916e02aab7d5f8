/*
 * Read-only accessors that query ConfigStore.get() again on every property read or call, so they
 * always reflect the current config and cache nothing.
 */
package com.pelrotia.config

/** Convenience accessors over [ConfigStore]. */
object RemoteAssets {
    val LAUNCHER_URL: String? get() = ConfigStore.get().launcherUrl
    val LAUNCHER_SHA256: String? get() = ConfigStore.get().launcherSha256
    val LAUNCHER_PLAY_URL: String? get() = ConfigStore.get().launcherPlayUrl
    val LAUNCHER_PLAY_SHA256: String? get() = ConfigStore.get().launcherPlaySha256

    /**
     * Returns null when no supported entry has this major; with duplicate majors the first entry
     * wins.
     */
    fun downloadUrlFor(major: String): String? =
        ConfigStore.get().supported.firstOrNull { it.major == major }?.downloadUrl

    fun sha256For(major: String): String? =
        ConfigStore.get().supported.firstOrNull { it.major == major }?.sha256

    /**
     * Entries without a download URL are dropped, and a repeated major keeps its last URL, as
     * toMap does.
     */
    val AA_DOWNLOADS: Map<String, String>
        get() = ConfigStore.get().supported
            .mapNotNull { s -> s.downloadUrl?.let { s.major to it } }
            .toMap()
}
