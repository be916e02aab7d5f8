/*
 * Runs the update check and AppUpdater against a FeedServer that serves a temporary directory.
 * serve writes config.json offering version 1800, with a revision, a minimum supported version and
 * a hash chosen per call. The first test refreshes ConfigStore, checks online, dismisses the
 * offer, then serves a higher minimum. The second has AppUpdater download an apk that its hash
 * cannot match. tearDown closes the server, clears the URL property and deletes the directory.
 */
package com.pelrotia.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.config.AppRelease
import com.pelrotia.config.ConfigStore
import com.pelrotia.stubs.feed.FeedServer
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Update check and the install's integrity refusal against the local feed. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val dir = Files.createTempDirectory("feed").toFile()
    private val feed = FeedServer.start(dir)
    /**
     * A P-256 key pair; testKeys holds the Base64 of its X.509-encoded public key, the list that
     * refresh is given.
     */
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val testKeys = listOf(Base64.getEncoder().encodeToString(key.public.encoded))

    private fun serve(revision: Long, minSupported: Int, sha256: String?) {
        // A null hash becomes the JSON literal null, and any other value a quoted string: "00"
        // becomes "\"00\"".
        val sha = sha256?.let { "\"$it\"" } ?: "null"
        val payload = """{"revision":$revision,"schema_version":2,"min_sdk":29,"verified_sdk":[35],"bundled_aa":"15.1",
            "supported":[],"apps":{"com.pelrotia.auto":{"latest_version_code":1800,"url":"${feed.url}/app.apk",
            "sha256":$sha,"min_supported":$minSupported,"releases":[{"version_code":1800,"version_name":"1.8.0",
            "notes":"Faster start"},{"version_code":1705,"version_name":"1.7.0","notes":null}]}}}"""
        File(dir, "config.json").writeText(FeedServer.envelope(payload.toByteArray(), key.private))
    }

    @After fun tearDown() {
        feed.close()
        System.clearProperty("pelrotia.config.url")
        dir.deleteRecursively()
    }

    @Test
    fun servedReleaseIsOfferedUntilDismissedAndForcedBelowTheMinimum() = runBlocking {
        System.setProperty("pelrotia.config.url", feed.url)
        ConfigStore.init(ctx)
        // Serving 100 above the revision ConfigStore already holds puts the served feed ahead of
        // it.
        val rev = ConfigStore.get().revision + 100
        // With minSupported 1600, the offer is not forced but still pops a dialog.
        serve(rev, minSupported = 1600, sha256 = "00")
        assertTrue(ConfigStore.refresh(ctx, testKeys))
        UpdateService.checkOnline(ctx)
        val offered = UpdateService.app.value as UpdateDecision.Available
        assertEquals("1.8.0", offered.release.latest?.versionName)
        assertFalse(offered.forced)
        assertTrue(offered.shouldPopDialog)
        // The releases keep the feed's order: 1800, then 1705.
        assertEquals(listOf(1800, 1705), UpdateService.releases.value.map { it.versionCode })

        UpdateService.dismiss(ctx)
        UpdateService.recompute(ctx)
        // After dismiss and recompute the offer is still Available, but no longer pops a dialog.
        assertFalse((UpdateService.app.value as UpdateDecision.Available).shouldPopDialog)

        // A further revision with minSupported raised to 1800, the latest, makes the offer forced,
        // and it pops again despite the dismissal.
        serve(rev + 1, minSupported = 1800, sha256 = "00")
        assertTrue(ConfigStore.refresh(ctx, testKeys))
        UpdateService.recompute(ctx)
        val forced = UpdateService.app.value as UpdateDecision.Available
        assertTrue(forced.forced && forced.shouldPopDialog)
    }

    @Test
    fun installRefusesAnApkWhoseHashDoesNotMatchOrIsMissing() {
        // Apk contents that cannot match any hash given below.
        File(dir, "app.apk").writeBytes("PK\u0003\u0004 not the release".toByteArray())
        val stages = mutableListOf<Int>()
        // A wrong hash ("00") and a missing hash (null) must both end in update_integrity_failed.
        for (sha in listOf("00", null)) {
            val release = AppRelease(1800, "${feed.url}/app.apk", sha, 0, emptyList())
            val result = AppUpdater.run(ctx, release, onStage = { stages += it }, onProgress = {})
            assertEquals(AppUpdater.Result.Err(R.string.update_integrity_failed), result)
        }
        // Downloading is the first stage reported, so the refusal comes after the file is fetched.
        assertEquals(R.string.update_downloading, stages.first())
        // The refused download leaves no apk at the cache path for version 1800.
        assertFalse(File(ctx.cacheDir, "koala/update/km-1800.apk").exists())
    }
}
