package com.pelrotia.deploy

import java.io.Closeable
import java.io.File

/** A downloaded, verified APK set in its own work directory; [close] removes the directory. */
class PreparedRemoteApp(
    val workDir: File,
    val apks: List<File>,
) : Closeable {
    override fun close() {
        workDir.deleteRecursively()
    }
}

/** What one downloaded APK says about itself: its package name (null if unparseable) and signer digests. */
data class RemoteApkIdentity(
    val packageName: String?,
    val signers: Set<String>,
)

/** Why a downloaded APK set may not replace the installed package. */
enum class RemoteApkPreflightFailure {
    EMPTY_SET,
    PACKAGE_MISMATCH,
    UNSIGNED,
    SIGNER_MISMATCH,
}

/**
 * Null when every APK names [expectedPackageName] and is signed, and, when the package is installed
 * ([installedSigners] non-empty), shares a signer with it. With nothing installed there is nothing
 * to match, so a fresh install only needs the package and a signature.
 */
fun validateRemoteApkSet(
    candidates: List<RemoteApkIdentity>,
    expectedPackageName: String,
    installedSigners: Set<String>,
): RemoteApkPreflightFailure? = when {
    candidates.isEmpty() -> RemoteApkPreflightFailure.EMPTY_SET
    candidates.any { it.packageName != expectedPackageName } -> RemoteApkPreflightFailure.PACKAGE_MISMATCH
    candidates.any { it.signers.isEmpty() } -> RemoteApkPreflightFailure.UNSIGNED
    installedSigners.isNotEmpty() && candidates.any { c -> c.signers.none { it in installedSigners } } ->
        RemoteApkPreflightFailure.SIGNER_MISMATCH
    else -> null
}

/**
 * Replaces an installed app: [prepare] first, so nothing is uninstalled unless the new set is
 * ready; then [clear] and [install]. The prepared set is always closed.
 */
fun executePreparedReplace(
    prepare: () -> PreparedRemoteApp?,
    clear: () -> Unit,
    install: (PreparedRemoteApp) -> Boolean,
): Boolean {
    val prepared = prepare() ?: return false
    return prepared.use {
        clear()
        install(it)
    }
}
