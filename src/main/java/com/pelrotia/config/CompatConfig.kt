package com.pelrotia.config

/**
 * 远程兼容配置（schema v2）。
 *
 * 每个 app 名下有"当前版本 + releases 更新历史"；KOALA 本体在 [app]，其它应用在 [apps]。
 */
data class CompatConfig(
    val revision: Long,
    val schemaVersion: Int,
    val minSdk: Int,
    val verifiedSdk: Set<Int>,
    val bundledAa: String,
    val launcherLatestVersionCode: Int = 0,
    /** launcher 直链 + sha256。 */
    val launcherUrl: String? = null,
    val launcherSha256: String? = null,
    /** launcher Play 镜像 URL + sha256。 */
    val launcherPlayUrl: String? = null,
    val launcherPlaySha256: String? = null,
    /** Android Auto 支持矩阵。 */
    val supported: List<AaSupport>,
    val lastVerified: String? = null,
    /** com.pelrotia 本体的发布信息。 */
    val app: AppRelease? = null,
    /** 所有管理应用的发布信息（key=releasePackage，如 "com.pelrotia.auto"）。 */
    val apps: Map<String, AppRelease> = emptyMap(),
) {
    /** 按 releasePackage 取 AppRelease —— "com.pelrotia" 走 app，其它走 apps[key]。 */
    fun releaseFor(releasePackage: String): AppRelease? {
        // "com.pelrotia" is never looked up in apps; it resolves only through app.
        return if (releasePackage == "com.pelrotia") app else apps[releasePackage]
    }

    /**
     * 版本更新历史，按 versionCode 降序。
     *
     * 对 "com.pelrotia.auto"，把 [app] 的 releases 里尚未收录（按 versionName）的版本并入其历史；
     * 其它 releasePackage 只用自己的 releases。
     */
    fun releaseHistoryFor(releasePackage: String): List<ReleaseNote>? {
        val release = releaseFor(releasePackage) ?: return null
        // A package without its own releases list yields null, so nothing is merged from app
        // either.
        val own = release.releases ?: return null
        val merged = if (releasePackage == "com.pelrotia.auto") {
            // On a shared versionName the package's own entry wins and app only fills gaps, e.g.
            // own {1.3, 1.2} plus app {1.2, 1.1} gives 1.3, 1.2, 1.1.
            val seen = own.map { it.versionName }.toHashSet()
            own + (app?.releases.orEmpty().filter { it.versionName !in seen })
        } else own
        return merged.sortedByDescending { it.versionCode }
    }
}
