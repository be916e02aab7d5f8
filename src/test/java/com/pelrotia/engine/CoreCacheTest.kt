/*
 * Checks two guards around the cached core. A sync that downloads an encrypted core refuses to
 * cache it when it cannot be decrypted with the device key. A cache whose file bytes change
 * afterwards reports no version. The first test serves fixed bytes from a local HTTP server,
 * stores a key and a delivery pointing at that server, then looks at the sync, the cache and
 * readiness in turn.
 */
package com.pelrotia.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.license.CoreBundle
import com.pelrotia.license.CorePtr
import com.pelrotia.license.PrefsLicenseStore
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CoreCacheTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun syncRefusesACoreThatDoesNotDecryptWithTheDeviceKey() {
        // The served body is the 64 bytes 0 to 63.
        val enc = ByteArray(64) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/core.enc") { ex -> ex.sendResponseHeaders(200, enc.size.toLong()); ex.responseBody.use { it.write(enc) } }
            start()
        }
        try {
            val b64 = Base64.getEncoder().encodeToString(ByteArray(32))
            ctx.createDeviceProtectedStorageContext().getSharedPreferences("km_license", Context.MODE_PRIVATE)
                .edit().putString("device_priv_w", b64).commit()
            val url = "http://127.0.0.1:${server.address.port}/core.enc"
            // Saving the delivery is what gives the app a core key, which readiness reports even
            // though nothing loads.
            PrefsLicenseStore(ctx).saveCoreDelivery(CoreBundle(CorePtr(url, "9.1", "00".repeat(32)), b64), null)

            // KmCore (native) is absent here: nothing decrypts, so nothing is cached.
            assertFalse(CoreCacheSync.syncBlocking(ctx))
            assertNull(CoreCache(ctx).cachedVersion())
            val readiness = AppCoreCheck.read(ctx)
            // Readiness keeps having a key apart from the core being loadable: here the first
            // holds and the second does not.
            assertTrue(readiness.hasCoreKey)
            assertFalse(readiness.coreLoadable)
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun aCacheWhoseBytesChangedReadsAsAbsent() {
        val cache = CoreCache(ctx)
        assertTrue(cache.store(byteArrayOf(1, 2, 3), "9.2"))
        assertEquals("9.2", cache.cachedVersion())
        // Overwriting the stored file with a single different byte makes cachedVersion return
        // null, even though the version string itself was never touched.
        File(ctx.createDeviceProtectedStorageContext().filesDir, "core_cache/core.enc").writeBytes(byteArrayOf(9))
        assertNull(cache.cachedVersion())
    }
}
