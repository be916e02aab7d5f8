/*
 * Fetches Android Auto builds from pinned URLs and installs them as root, and also installs local
 * APKs, all through `pm` install sessions. For remote builds, prepareRemoteApp runs a fixed chain:
 * root check, download into a freshly emptied cache folder, SHA-256 comparison, unzipping of
 * `.apkm` containers, then an identity and signer preflight against the installed gearhead
 * package. Only a non-null result from that chain is handed to installSplitsViaSession. That
 * helper and installApk follow the same session order: install-create, install-write per file,
 * then install-commit, with pmStepFailed deciding whether each step failed. The object keeps no
 * mutable state between calls.
 */
package com.pelrotia.deploy

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.pelrotia.R
import com.pelrotia.config.CompatMatrix
import com.pelrotia.config.RemoteAssets
import com.pelrotia.coreapi.KmLog
import com.topjohnwu.superuser.Shell
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Downloads, verifies and installs Android Auto builds and local APKs through
 * root `pm install-create` / `install-write` / `install-commit` sessions.
 *
 * Every downloaded payload must match the SHA-256 pinned in [RemoteAssets];
 * split-bundle containers are extracted only after that check, and the
 * resulting APK set is checked against the installed package's identity and
 * signers before anything is installed.
 */
object ApkInstaller {

    private const val TAG = "KM_ApkInstaller"

    /**
     * Reports the count and total size of the prepared files, then hands them to a single install
     * session.
     */
    private fun installPreparedRemoteApp(
        ctx: Context,
        prepared: PreparedRemoteApp,
        name: String,
        progress: (String) -> Unit,
    ): Boolean {
        val apks = prepared.apks
        // Integer division truncates: three files totalling 52,428,800 bytes report 50 MB, while a
        // set smaller than 1,048,576 bytes reports 0.
        val totalMb = apks.sumOf { it.length() } / 1024L / 1024L
        progress(ctx.getString(R.string.log_install_bundled, name, apks.size, totalMb))
        return installSplitsViaSession(ctx, apks, progress)
    }


    /** Create one install session, write [apks] into it in order, then commit. */
    private fun installSplitsViaSession(
        ctx: Context,
        apks: List<File>,
        progress: (String) -> Unit,
    ): Boolean {
        // Per `pm`, `-r` replaces an existing install, `-d` allows a version downgrade and `-g`
        // grants the requested runtime permissions.
        val create = Su.exec(installCreateCommand("-r -d -g"))
        // Only stdout is searched for the id; stderr is added to the message only when no id is
        // found.
        val sid = parseSessionId(create.out.joinToString("\n"))
        if (sid == null) {
            // If both streams are empty, a fixed hint is shown instead of an empty message.
            val msg = (create.out + create.err).joinToString("\n").ifBlank { "no output (root not effective?)" }
            KmLog.e(TAG, "pm install-create failed: $msg")
            progress(ctx.getString(R.string.log_create_session_failed, msg)); return false
        }
        // Each file is streamed into the same session in list order, so base and splits are
        // committed together or not at all.
        for (apk in apks) {
            // `-S` gives pm the exact byte count to read from stdin (`-`), and the file name
            // becomes the split's name within the session.
            val res = Su.exec(
                "cat '${apk.absolutePath}' | pm install-write -S ${apk.length()} $sid '${apk.name}' -"
            )
            if (pmStepFailed(res.isSuccess, (res.out + res.err).joinToString("\n"))) {
                KmLog.e(TAG, "pm install-write failed for ${apk.name}: ${(res.out + res.err).joinToString("; ")}")
                progress(ctx.getString(R.string.log_write_apk_failed, apk.name, (res.out + res.err).joinToString("; ")))
                // The session is abandoned on a write failure so that no half-filled session stays
                // open; later files are then not written.
                Shell.cmd("pm install-abandon $sid").exec()
                return false
            }
        }
        // The commit is what applies the whole set; a failure here is reported to the caller as
        // false.
        val commit = Su.exec("pm install-commit $sid")
        val commitMsg = (commit.out + commit.err).joinToString("; ")
        if (pmStepFailed(commit.isSuccess, commitMsg)) {
            KmLog.e(TAG, "pm install-commit failed: $commitMsg")
            progress(ctx.getString(R.string.log_commit_failed, commitMsg)); return false
        }
        KmLog.i(TAG, "pm install-commit ok (${apks.size} apk(s))")
        progress(ctx.getString(R.string.log_bundled_installed))
        return true
    }

    /**
     * Parses an APK file on disk without installing it, asking for its signing certificates; the
     * result is null when the file cannot be parsed.
     */
    private fun archivePackageInfo(pm: android.content.pm.PackageManager, apk: File): PackageInfo? {
        // API 33 added the PackageInfoFlags overload; older releases take the int-flag form.
        return if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageArchiveInfo(
                apk.absolutePath,
                android.content.pm.PackageManager.PackageInfoFlags.of(
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES.toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(apk.absolutePath, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
        }
    }

    /**
     * Reads the installed package with its signing certificates, using the same API-level split as
     * archivePackageInfo.
     */
    private fun installedPackageInfo(pm: android.content.pm.PackageManager, packageName: String): PackageInfo? {
        return try {
            if (Build.VERSION.SDK_INT >= 33) {
                pm.getPackageInfo(
                    packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES.toLong()
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
            }
        } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
            // A missing package yields null, so the caller sees an empty installed signer set
            // rather than an exception.
            null
        }
    }

    /**
     * Android packs the user id into the uid, so this is the user the app runs as;
     * installCreateCommand targets that user by default.
     */
    private fun ownUserId(): Int {
        return userIdOfUid(android.os.Process.myUid())
    }

    /**
     * Returns a verified file set ready for a session, or null after logging, reporting progress
     * and removing the work folder.
     */
    private fun prepareRemoteApp(
        ctx: Context,
        url: String,
        name: String,
        expectedSha256: String?,
        progress: (String) -> Unit,
    ): PreparedRemoteApp? {
        // `pm install` needs root; check it before the download.
        if (!Su.ensureRoot()) {
            KmLog.e(TAG, "$name: no root, cannot install package")
            progress(ctx.getString(R.string.log_need_root)); return null
        }
        // Work in an app-private cache dir. `substringAfterLast` returns ""
        // when the URL ends in '/', so fall back to a default name then.
        val apkName = url.substringAfterLast('/').ifEmpty { "bundled.apk" }
        // For a URL ending in "aa-13.apkm" the folder is cache/koala/bundled/aa-13. It is wiped
        // and recreated so that leftovers from an earlier run never join the set.
        val workDir = File(ctx.cacheDir, "koala/bundled/${apkName.substringBefore('.')}").apply {
            deleteRecursively(); mkdirs()
        }
        val container = File(workDir, apkName)
        progress(ctx.getString(R.string.log_downloading, name))
        try {
            // Any exception, including an HTTP status outside 200..299 from downloadTo, ends
            // preparation before hashing.
            downloadTo(url, container)
        } catch (e: Exception) {
            container.delete(); KmLog.e(TAG, "$name download failed", e)
            workDir.deleteRecursively()
            progress(ctx.getString(R.string.log_download_failed, name, e.message ?: "")); return null
        }
        // Every installable payload must match its pinned SHA. Truncated/corrupt
        // files fail here instead of depending on unzip/pm.
        if (expectedSha256 != null) {
            val actual = sha256Of(container)
            // sha256Of always returns lowercase hex, and a pinned value in uppercase still matches
            // because case is ignored.
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                KmLog.w(TAG, "$name integrity mismatch: expected $expectedSha256 got $actual")
                container.delete(); workDir.deleteRecursively()
                progress(ctx.getString(R.string.log_integrity_failed, name)); return null
            }
            progress(ctx.getString(R.string.log_integrity_ok))
        } else {
            // With no pinned hash, the download is discarded rather than installed unchecked.
            KmLog.w(TAG, "$name: no sha256 pinned in config — refusing to install (fail-closed)")
            container.delete(); workDir.deleteRecursively()
            progress(ctx.getString(R.string.log_integrity_failed, name)); return null
        }
        // Only a `.apkm` name triggers unzipping; any other name is treated as one complete APK.
        val apks = if (!isSplitBundle(apkName)) {
            listOf(container) // already a single complete APK — no extraction step
        } else {
            // On extraction failure the container is already gone, so only the folder is left to
            // remove.
            extractSplitApks(ctx, container, workDir, name, progress) ?: run {
                workDir.deleteRecursively()
                return null
            }
        }
        // The preflight is always anchored to the gearhead package, whatever [name] says.
        val identityFailure = verifyRemoteApkSetAgainstInstalled(
            ctx,
            apks,
            "com.google.android.projection.gearhead"
        )
        if (identityFailure != null) {
            KmLog.w(TAG, "$name package identity preflight failed: $identityFailure")
            progress(ctx.getString(R.string.log_package_identity_failed, name))
            workDir.deleteRecursively()
            return null
        }
        KmLog.i(TAG, "$name package identity preflight verified (${apks.size} APKs)")
        // The returned object carries the work folder; installAa closes it in a finally block
        // after installing.
        return PreparedRemoteApp(workDir, apks)
    }

    /** Unzip the `.apk` entries of a split bundle into [workDir]; the container is deleted afterwards. */
    private fun extractSplitApks(
        ctx: Context,
        container: File,
        workDir: File,
        name: String,
        progress: (String) -> Unit,
    ): List<File>? {
        // Entries are added in the order the zip lists them, which is the order later written to
        // the session.
        val apks = ArrayList<File>()
        try {
            ZipFile(container).use { zip ->
                for (entry in zip.entries()) {
                    if (entry.isDirectory || !entry.name.endsWith(".apk", ignoreCase = true)) continue
                    // Only the base name, so entries cannot escape workDir.
                    val out = File(workDir, File(entry.name).name)
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(out).use { input.copyTo(it) }
                    }
                    apks.add(out)
                }
            }
        } catch (e: Exception) {
            KmLog.e(TAG, "$name extract (.apkm unzip) failed", e)
            progress(ctx.getString(R.string.log_extract_bundled_failed, name, e.message ?: ""))
            return null
        } finally {
            // The container is deleted on both success and failure, so only the extracted APKs
            // remain in the folder.
            container.delete()
        }
        // A readable zip with no `.apk` entries counts as a failure, so an empty session is never
        // created.
        if (apks.isEmpty()) {
            KmLog.w(TAG, "$name: no .apk entries inside bundle")
            progress(ctx.getString(R.string.log_bundled_no_apk, name))
            return null
        }
        return apks
    }

    /**
     * Returns lowercase hex SHA-256 digests of the certificate bytes, kept in order without
     * duplicates, or an empty set when there is no signing info.
     */
    private fun signerDigests(info: PackageInfo, includeHistory: Boolean): Set<String> {
        val signing = info.signingInfo ?: return emptySet()
        // The rotation history is only used for a single-signer package; with several signers, or
        // when history is not asked for, the current content signers are used.
        val signatures = if (includeHistory && !signing.hasMultipleSigners()) {
            signing.signingCertificateHistory
        } else {
            signing.apkContentsSigners
        }.orEmpty()
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
    /**
     * Collects the package name and signer digests of each candidate APK, plus the signers of the
     * installed anchor package, and passes both to validateRemoteApkSet. A null result means the
     * set passed.
     */
    internal fun verifyRemoteApkSetAgainstInstalled(
        ctx: Context,
        apks: List<File>,
        expectedPackageName: String,
        anchorPackageName: String = expectedPackageName,
    ): RemoteApkPreflightFailure? {
        val pm = ctx.packageManager
        val installed = installedPackageInfo(pm, anchorPackageName)
        // An uninstalled anchor gives an empty set here rather than an error.
        val installedSigners = installed?.let { signerDigests(it, includeHistory = true) }.orEmpty()
        // A file that cannot be parsed still takes part, with a null package name and no signers,
        // so the validation sees every APK.
        val candidates = apks.map { apk ->
            val info = archivePackageInfo(pm, apk)
            RemoteApkIdentity(
                info?.packageName,
                info?.let { signerDigests(it, includeHistory = true) }.orEmpty()
            )
        }
        KmLog.i(
            TAG,
            "package identity preflight: apks=${candidates.size} identified=${candidates.count { it.packageName != null }} installedSigners=${installedSigners.size}"
        )
        return validateRemoteApkSet(candidates, expectedPackageName, installedSigners)
    }

    /** Align installed AA to the latest supported target from [CompatMatrix.installTargetMajor]. */
    fun alignAaToLatestSupported(ctx: Context, progress: (String) -> Unit): Boolean {
        // Root is checked before the compat lookup, so nothing else runs without it.
        if (!Su.ensureRoot()) {
            KmLog.e(TAG, "alignAa: no root"); progress(ctx.getString(R.string.log_need_root)); return false
        }
        // A missing target stops the process here, before anything is downloaded or removed.
        val target = CompatMatrix.installTargetMajor()
        if (target == null) { KmLog.e(TAG, "alignAa: no verified AA target in compat"); progress("no verified AA target"); return false }
        // The URL is resolved before executePreparedReplace is called, so a missing URL aborts
        // while the current install is untouched.
        val url = RemoteAssets.downloadUrlFor(target)
        if (url == null) { KmLog.e(TAG, "alignAa: no download URL for AA $target, abort before uninstall"); progress("no download URL for AA $target, abort (won't uninstall)"); return false }
        // Preparation, removal and installation are passed as separate steps, so the order they
        // run in is decided by executePreparedReplace.
        return executePreparedReplace(
            prepare = { prepareRemoteApp(ctx, url, "Android Auto $target", RemoteAssets.sha256For(target), progress) },
            clear = {
                // Clear a possible system-image update first, then the user app.
                progress(ctx.getString(R.string.log_uninstall_aa))
                Shell.cmd(
                    "pm uninstall-system-updates com.google.android.projection.gearhead 2>/dev/null",
                    "pm uninstall com.google.android.projection.gearhead 2>/dev/null"
                ).exec()
            },
            install = { installPreparedRemoteApp(ctx, it, "Android Auto $target", progress) },
        )
    }

    @Throws(IOException::class)
    internal fun downloadTo(
        urlStr: String,
        dest: File,
        onProgress: (bytesRead: Long, total: Long) -> Unit = { _, _ -> },
    ) {
        // Redirects are followed, and the connection times out after 15 s to connect or after 30 s
        // without data.
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true; conn.requestMethod = "GET"
        try {
            // Reading responseCode opens the connection; any non-2xx status becomes an IOException
            // and nothing is written to [dest].
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong // -1 if the server doesn't declare a length
            conn.inputStream.use { inp ->
                FileOutputStream(dest).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    // Copies 64 KiB at a time until end of stream and reports the running byte
                    // count after each chunk.
                    while (true) {
                        val read = inp.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        downloaded += read
                        // [total] stays -1 for every call when the server sends no length, so
                        // callers must not compute a percentage from it.
                        onProgress(downloaded, total)
                    }
                }
            }
        } finally { conn.disconnect() }
    }

    /** Download, verify and install the pinned build for [major].
     * Returns false on any failure (already logged). */
    fun installAa(ctx: Context, major: String, progress: (String) -> Unit): Boolean {
        // Unlike alignAaToLatestSupported, this path does no root check of its own;
        // prepareRemoteApp performs it.
        val url = RemoteAssets.downloadUrlFor(major)
        if (url == null) { KmLog.e(TAG, "installAa: no download URL for AA $major"); progress("no download for AA $major"); return false }
        // A null from preparation means the failure was already reported, so nothing is closed
        // here.
        val prepared = prepareRemoteApp(ctx, url, "Android Auto $major", RemoteAssets.sha256For(major), progress) ?: return false
        // The finally block closes the prepared set whether the install succeeds, fails or throws.
        try { return installPreparedRemoteApp(ctx, prepared, "Android Auto $major", progress) }
        finally { prepared.close() }
    }

    /** Stream-install a local apk into a root `pm` session via stdin.
     *
     * [relaunchPackage] arms a detached re-launch timer before committing:
     * after 6 s `am start` brings the app back unless the commit failed, in
     * which case the abort marker file stops it. Pass null to skip the
     * relaunch. Returns null on success, else the `@StringRes` of the failure
     * message. */
    fun installApk(ctx: Context, apk: File, relaunchPackage: String? = ctx.packageName): Int? {
        if (!Su.ensureRoot()) { KmLog.e(TAG, "installApk: no root"); return R.string.update_install_failed_no_root }
        // `-g` grants the requested runtime permissions along with the update.
        val create = Su.exec(installCreateCommand("-r -g"))
        // Unlike the bundled path, only stderr goes into the log when no session id is found.
        val sid = parseSessionId(create.out.joinToString("\n")) ?: run {
            KmLog.e(TAG, "install-create failed: ${create.err.joinToString("; ")}"); return R.string.update_install_failed
        }
        // The single file is written under the split name "base".
        val write = Su.exec(
            "cat '${apk.absolutePath}' | pm install-write -S ${apk.length()} $sid base -",
        )
        val writeMsg = (write.out + write.err).joinToString("\n")
        if (pmStepFailed(write.isSuccess, writeMsg)) {
            Shell.cmd("pm install-abandon $sid").exec()
            KmLog.e(TAG, "install-write failed: ${(write.out + write.err).joinToString("; ")}")
            return R.string.update_install_failed
        }
        if (relaunchPackage != null) {
            val rlActivity = "$relaunchPackage/com.pelrotia.MainActivity"
            // Any abort marker left by an earlier failed commit is removed, so that it cannot
            // cancel this relaunch.
            Shell.cmd("rm -f /data/local/tmp/km_relaunch_abort").exec()
            // `nohup setsid` detaches the timer from this process, so it keeps running if the
            // update of the app's own package ends the process.
            Shell.cmd(
                "nohup setsid sh -c 'sleep 6; [ -f /data/local/tmp/km_relaunch_abort ] || am start -n $rlActivity' >/dev/null 2>&1 &",
            ).exec()
        }
        // The relaunch timer is armed before this call, so on success the app comes back even if
        // this process does not survive the commit.
        val commit = Su.exec("pm install-commit $sid")
        val commitMsg = (commit.out + commit.err).joinToString("; ")
        if (pmStepFailed(commit.isSuccess, commitMsg)) {
            // Creating the marker within the 6 s window makes the pending timer skip `am start`.
            Shell.cmd("touch /data/local/tmp/km_relaunch_abort").exec()
            KmLog.e(TAG, "install-commit failed: $commitMsg")
            // Refusals that point at a signature or package mismatch get the signature message.
            val signatureLike = commitMsg.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE", ignoreCase = true)
                || commitMsg.contains("INSTALL_FAILED_INVALID_APK", ignoreCase = true)
                || commitMsg.contains("signature", ignoreCase = true)
            // For example, output containing "INSTALL_FAILED_UPDATE_INCOMPATIBLE" maps to the
            // signature message, while any other failure maps to the generic one.
            return if (signatureLike) R.string.update_install_failed_signature else R.string.update_install_failed
        }
        // No launch here: the detached timer armed above brings the app back.
        KmLog.i(TAG, "apk installed; relaunch=${relaunchPackage ?: "none (caller starts the target)"}")
        // Null means success, which lets callers treat any non-null value as a string resource to
        // show.
        return null
    }

    /**
     * For flags "-r -g" and user 10 this yields "pm install-create -r -g --user 10".
     */
    internal fun installCreateCommand(flags: String, userId: Int = ownUserId()): String {
        return "pm install-create $flags --user $userId"
    }

    internal fun installVerifiedApkViaSession(ctx: Context, apk: File, progress: (String) -> Unit): Boolean {
        return installSplitsViaSession(ctx, listOf(apk), progress)
    }

    /**
     * Matches ".apkm" in any case, so "AA.APKM" counts as a split bundle.
     */
    internal fun isSplitBundle(fileName: String): Boolean {
        return fileName.endsWith(".apkm", ignoreCase = true)
    }

    /** Session id from `pm install-create` output, e.g. "[123]" or "session 123". */
    internal fun parseSessionId(createOutput: String): String? {
        // "Success: created install session [1234]" yields "1234"; without brackets, "session 77"
        // yields "77"; with neither pattern, the result is null.
        return Regex("\\[(\\d+)]").find(createOutput)?.groupValues?.get(1)
            ?: Regex("session\\s+(\\d+)").find(createOutput)?.groupValues?.get(1)
    }

    /** `pm` may exit 0 yet print "Failure", so both count as a failed step. */
    internal fun pmStepFailed(success: Boolean, combinedOutput: String): Boolean {
        // For example, exit status 0 with output "Failure [INSTALL_FAILED_INVALID_APK]" still
        // counts as failed.
        return !success || combinedOutput.contains("Failure", ignoreCase = true)
    }

    /** SHA-256 of [f] as lowercase hex. */
    internal fun sha256Of(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is printed as two lowercase hex digits, giving 64 characters in total.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    internal fun userIdOfUid(uid: Int): Int {
        // Android gives each user a block of 100000 uids: uid 1010123 is user 10, and uid 10123 is
        // user 0.
        return uid / 100000
    }

}
