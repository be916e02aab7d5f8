/*
 * Exercises the APK install helpers: download with SHA-256 pinning, HTTP errors, checking a remote
 * APK set against the installed signer, cleanup in the replace flow, and reading pm output. A
 * local HTTP server is created and started for each test instance as a field initialiser. It
 * serves whatever served holds at request time, so a test can swap the body between two downloads.
 * stop shuts the server down and deletes the temp directory after each test.
 */
package com.pelrotia.deploy

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest

class ApkInstallTest {
    private val apk = "PK\u0003\u0004 android auto build".toByteArray()
    /**
     * Lowercase hex of the digest of the untampered bytes, two digits per byte, which is the form
     * sha256Of is compared against.
     */
    private val pinned = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var served = apk
    /**
     * Port 0 lets the OS pick a free port, and url reads the chosen one back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/aa.apk") { ex ->
            ex.sendResponseHeaders(200, served.size.toLong()); ex.responseBody.use { it.write(served) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/aa.apk"
    private val dir = Files.createTempDirectory("apk").toFile()

    @After
    fun stop() {
        server.stop(0); dir.deleteRecursively()
    }

    @Test
    fun downloadedApkMatchesItsPinOnlyWhenUntampered() {
        val good = File(dir, "good.apk")
        ApkInstaller.downloadTo(url, good)
        assertEquals(pinned, ApkInstaller.sha256Of(good))

        // Changing only the last byte is enough to make the downloaded file's digest differ from
        // the pin.
        served = apk.copyOf().also { it[it.size - 1] = 'X'.code.toByte() }
        val tampered = File(dir, "tampered.apk")
        ApkInstaller.downloadTo(url, tampered)
        assertNotEquals(pinned, ApkInstaller.sha256Of(tampered))
    }

    @Test(expected = IOException::class)
    fun httpErrorFailsTheDownload() {
        // No context is registered for this path, so the server answers with an HTTP error status,
        // and downloadTo has to turn that into an IOException.
        ApkInstaller.downloadTo("http://127.0.0.1:${server.address.port}/missing.apk", File(dir, "x.apk"))
    }

    @Test
    fun remoteSetMustNameThePackageAndShareTheInstalledSigner() {
        val pkg = "com.google.android.projection.gearhead"
        val signed = RemoteApkIdentity(pkg, setOf("aa"))
        // Android Auto absent: nothing installed to match, a signed set of the package passes.
        assertNull(validateRemoteApkSet(listOf(signed), pkg, emptySet()))
        // An installed signer set passes if it shares at least one digest with the remote set,
        // even when it also holds others.
        assertNull(validateRemoteApkSet(listOf(signed), pkg, setOf("old", "aa")))
        assertEquals(RemoteApkPreflightFailure.SIGNER_MISMATCH, validateRemoteApkSet(listOf(signed), pkg, setOf("other")))
        // One entry without a package name fails the whole set, even next to a valid entry.
        assertEquals(RemoteApkPreflightFailure.PACKAGE_MISMATCH, validateRemoteApkSet(listOf(signed, RemoteApkIdentity(null, setOf("aa"))), pkg, emptySet()))
        assertEquals(RemoteApkPreflightFailure.UNSIGNED, validateRemoteApkSet(listOf(RemoteApkIdentity(pkg, emptySet())), pkg, emptySet()))
        assertEquals(RemoteApkPreflightFailure.EMPTY_SET, validateRemoteApkSet(emptyList(), pkg, emptySet()))
    }

    @Test
    fun replaceNeverUninstallsWhenPreparationFailsAndAlwaysCleansUp() {
        var cleared = false
        // With preparation returning null, the call returns false and the second lambda never
        // runs.
        assertFalse(executePreparedReplace({ null }, { cleared = true }, { true }))
        assertFalse(cleared)

        val work = File(dir, "work").apply { mkdirs() }
        // The third step throws. runCatching absorbs the error so the test can check that the
        // second step had already run and that the prepared work directory was deleted anyway.
        runCatching {
            executePreparedReplace({ PreparedRemoteApp(work, emptyList()) }, { cleared = true }, { error("pm died") })
        }
        assertTrue(cleared)
        assertFalse(work.exists())
    }

    @Test
    fun pmFailureIsReadFromExitAndOutput() {
        // Output starting with Failure counts as failed even when the first argument is true, and
        // a false first argument counts as failed even with empty output.
        assertTrue(ApkInstaller.pmStepFailed(true, "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE]"))
        assertTrue(ApkInstaller.pmStepFailed(false, ""))
        // The session id is the text between the square brackets of pm's success line.
        assertEquals("1234", ApkInstaller.parseSessionId("Success: created install session [1234]"))
    }
}
