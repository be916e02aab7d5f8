/*
 * Tests ConfigStore.refresh against a local FeedServer serving a signed envelope from a temporary
 * folder. serve rewrites config.json with a payload at a chosen revision, signed by the test key
 * or another key. setUp points the config URL at the feed and initialises ConfigStore; tearDown
 * closes the feed, clears the property and deletes the folder. One further test checks that
 * ProjectionPrefsXml output reads back through MapPrefs unchanged.
 */
package com.pelrotia.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.prefs.MapPrefs
import com.pelrotia.stubs.feed.FeedServer
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote compatibility config through [ConfigStore], served by the local feed. */
@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance per test, so each test gets its own folder, running feed and key
     * pair.
     */
    private val dir = Files.createTempDirectory("feed").toFile()
    private val feed = FeedServer.start(dir)
    private val key = ecKey()
    /**
     * The test public key in X.509 encoding, Base64, as the trusted-key list that refresh accepts.
     */
    private val testKeys = listOf(Base64.getEncoder().encodeToString(key.public.encoded))

    private fun ecKey(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * The same aa value is both the bundled version and the single supported major, which points
     * at the feed's own aa.apk.
     */
    private fun serve(revision: Long, aa: String, signer: KeyPair = key) {
        val payload = """{"revision":$revision,"schema_version":2,"min_sdk":29,"verified_sdk":[34,35],
            "bundled_aa":"$aa","supported":[{"major":"$aa","verified":true,"stable":true,
            "download_url":"${feed.url}/aa.apk","sha256":"ab"}]}"""
        File(dir, "config.json").writeText(FeedServer.envelope(payload.toByteArray(), signer.private))
    }

    @Before fun setUp() {
        System.setProperty("pelrotia.config.url", feed.url)
        ConfigStore.init(ctx)
    }

    @After fun tearDown() {
        feed.close()
        System.clearProperty("pelrotia.config.url")
        dir.deleteRecursively()
    }

    @Test
    fun refreshTakesOnlyNewerEnvelopesSignedByATrustedKey() {
        assertEquals(1705, ConfigStore.bundledAppRelease(ctx)?.latestVersionCode)
        // Ten revisions above the current one, so only the signature can make the first two
        // refreshes fail.
        val rev = ConfigStore.get().revision + 10
        serve(rev, "15.1")
        // The shipped keys do not sign a local envelope; a foreign key fails against the test key too.
        assertFalse(ConfigStore.refresh(ctx))
        serve(rev, "15.1", signer = ecKey())
        assertFalse(ConfigStore.refresh(ctx, testKeys))
        // Rejected envelopes leave the current revision in place.
        assertEquals(rev - 10, ConfigStore.get().revision)

        serve(rev, "15.1")
        assertTrue(ConfigStore.refresh(ctx, testKeys))
        // An accepted envelope takes effect at once in CompatMatrix and RemoteAssets.
        assertEquals("15.1", CompatMatrix.BUNDLED_AA)
        assertEquals(CompatMatrix.Level.OK, CompatMatrix.aaLevel("15.1.6"))
        assertEquals("${feed.url}/aa.apk", RemoteAssets.downloadUrlFor("15.1"))
        // Serving the envelope already accepted again still returns true.
        assertTrue(ConfigStore.refresh(ctx, testKeys)) // the same envelope again

        // Same revision with different content is refused, and so is a lower revision; the
        // accepted "15.1" survives both.
        serve(rev, "15.2") // same revision, other content
        assertFalse(ConfigStore.refresh(ctx, testKeys))
        serve(rev - 1, "15.2") // rollback
        assertFalse(ConfigStore.refresh(ctx, testKeys))
        assertEquals("15.1", CompatMatrix.BUNDLED_AA)
    }

    @Test
    fun refreshWithoutAFeedKeepsTheConfigAndAnUnreachableFeedThrows() {
        val before = ConfigStore.get()
        System.setProperty("pelrotia.config.url", "")
        assertFalse(ConfigStore.refresh(ctx))
        // The feed is closed but its URL is set again, so refresh hits an unreachable server and
        // throws IOException, while the config stays as it was.
        feed.close()
        System.setProperty("pelrotia.config.url", feed.url)
        assertThrows(IOException::class.java) { ConfigStore.refresh(ctx) }
        assertEquals(before, ConfigStore.get())
    }

    @Test
    fun projectionXmlReadsBackAsTheSameMap() {
        val values = linkedMapOf<String, Any?>(
            "startup_package" to "a<b>&\"c'", "mirror_enabled" to true, "display_dpi" to 320,
            "mirror_switch_revision" to 7L, "scale" to 1.5f, "tags" to setOf("x", "y"), "gone" to null,
        )
        // The values mix XML-special characters, every preference type and a null entry; equality
        // needs each one to come back with its type, the null included.
        assertEquals(values, MapPrefs.fromXml(ProjectionPrefsXml.serialize(values))!!.all)
    }
}
