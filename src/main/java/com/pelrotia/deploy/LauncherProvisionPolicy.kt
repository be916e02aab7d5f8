/*
 * Decides whether the launcher must be provisioned, and checks a downloaded APK before install.
 * Both decisions compare certificate digests against one pinned constant through normalizeSha256,
 * so colon-separated or uppercase hex still matches.
 */
package com.pelrotia.deploy

private const val LAUNCHER_PACKAGE = "com.pelrotia.launcher"

private const val TRUSTED_LAUNCHER_RELEASE_CERT_SHA256 =
    "88e64bedbee54a4d53d08445c7dad5dcef78e3af426f98c38a9cf656f869ab4b"

/**
 * A null set means the launcher is not installed. A set without the pinned digest gives REPLACE,
 * so an empty set also replaces.
 */
fun decideLauncherProvision(installedReleaseCertSha256: Set<String>?): LauncherProvisionDecision =
    when {
        installedReleaseCertSha256 == null -> LauncherProvisionDecision.INSTALL
        installedReleaseCertSha256.any { normalizeSha256(it) == TRUSTED_LAUNCHER_RELEASE_CERT_SHA256 } ->
            LauncherProvisionDecision.NOOP
        else -> LauncherProvisionDecision.REPLACE
    }

/**
 * Because || short-circuits, isLaunchable runs only for a non-null startup package other than the
 * launcher.
 */
fun launcherNeeded(
    basicMode: Boolean,
    configuredStartup: String?,
    configuredHome: String?,
    isLaunchable: (String) -> Boolean,
): Boolean = basicMode || configuredStartup == null || configuredStartup == LAUNCHER_PACKAGE || !isLaunchable(configuredStartup) || configuredHome == LAUNCHER_PACKAGE

/**
 * Yields at most one candidate, and none if either value is blank.
 */
fun launcherAssetCandidates(persistedUrl: String?, persistedSha256: String?): List<LauncherAsset> =
    if (persistedUrl.isNullOrBlank() || persistedSha256.isNullOrBlank()) emptyList() else listOf(LauncherAsset(persistedUrl, persistedSha256))

// Keeps only letters and digits (drops separators such as ':') and lowercases the rest.
fun normalizeSha256(value: String): String = value.filter { it.isLetterOrDigit() }.lowercase()

/**
 * The three checks run in order and the first failure is returned; null means every check passed.
 */
fun validateLauncherApk(
    actualSha256: String,
    archivePackageName: String?,
    archiveSignerCertSha256: Set<String>,
    expectedSha256: String,
): LauncherApkPreflightFailure? =
    when {
        normalizeSha256(actualSha256) != normalizeSha256(expectedSha256) -> LauncherApkPreflightFailure.SHA256_MISMATCH
        archivePackageName != LAUNCHER_PACKAGE -> LauncherApkPreflightFailure.PACKAGE_MISMATCH
        archiveSignerCertSha256.none { normalizeSha256(it) == TRUSTED_LAUNCHER_RELEASE_CERT_SHA256 } -> LauncherApkPreflightFailure.SIGNER_MISMATCH
        else -> null
    }
