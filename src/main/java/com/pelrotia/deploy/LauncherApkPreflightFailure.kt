/*
 * Reasons a launcher APK can fail its checks before install.
 */
package com.pelrotia.deploy

enum class LauncherApkPreflightFailure {
    SHA256_MISMATCH,
    PACKAGE_MISMATCH,
    SIGNER_MISMATCH
}
