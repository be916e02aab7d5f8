/*
 * Tests KmConfig's save of a setting to local preferences plus a snapshot through a root shell,
 * ConfigRestore's restore from that snapshot, and ConfigSnapshot's serialize, parse and apply.
 * Root access is simulated by ScriptedShell: the default shell is not root, while folderRootShell
 * runs each job in a real sh with /data/adb redirected into a temporary folder.
 * ScriptedShell.install is global, so the round-trip test puts back the default in finally.
 */
package com.pelrotia.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.config.DisplayDpi
import com.pelrotia.coreapi.config.KeepAliveSeconds
import com.pelrotia.coreapi.config.KeyShortcutsJson
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.coreapi.config.WallpaperMode
import com.pelrotia.deploy.ScriptedShell
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings backup and restore: the local save, the snapshot text and the restore. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingIsSavedLocallyAndTheRootSnapshotNeedsRoot() {
        val raw = """{"rules":[]}"""
        // The libsu stand-in is a non-root shell, so the root snapshot is not written.
        val r = KmConfig.setAndBackupBlocking(ctx, KeyShortcutsJson, raw)
        assertTrue(r.localSaved)
        assertFalse(r.rootBackupSaved)
        assertEquals(raw, KmConfig.get(ctx, KeyShortcutsJson))
        // Without root no snapshot exists, so the restore that follows has nothing to apply and
        // KeepAliveSeconds still reads 60.
        assertFalse(ConfigBackupStore.exists())
        ConfigRestore.maybeRestore(ctx)
        assertEquals(60, KmConfig.get(ctx, KeepAliveSeconds))
    }

    @Test
    fun snapshotRoundTripsThroughTheRootShell() {
        val adb = Files.createTempDirectory("adb").toFile()
        ScriptedShell.install(folderRootShell(adb))
        try {
            val r = KmConfig.setAndBackupBlocking(ctx, DisplayDpi, 240)
            assertTrue(r.localSaved && r.rootBackupSaved)
            // The snapshot lands under pelrotia/ in the redirected /data/adb folder.
            assertTrue(File(adb, "pelrotia/config-snapshot.json").isFile)
            // A fresh install: the local settings are gone, the root snapshot brings them back once.
            KmConfig.projectionPrefs(ctx).edit().clear().commit()
            ConfigRestore.maybeRestore(ctx)
            assertEquals(240, KmConfig.get(ctx, DisplayDpi))
        } finally {
            ScriptedShell.install(null)
            adb.deleteRecursively()
        }
    }

    @Test
    fun snapshotCarriesBackedUpKeysAndTheUsersOwnStartupApp() {
        val src = KmConfig.projectionPrefs(ctx)
        src.edit().also {
            StartupApp.put(it, "com.pelrotia.launcher")
            KeepAliveSeconds.put(it, 120)
            WallpaperMode.put(it, "custom")
            it.putBoolean(KEY_SHADOW_STARTUP_ARMED, true).putString(KEY_SHADOW_STARTUP, "com.example.nav")
        }.commit()
        // parse returns null on a document it rejects, so !! fails the test if the serialized text
        // does not read back.
        val parsed = ConfigSnapshot.parse(ConfigSnapshot.serialize(src, 1L))!!
        val dst = ctx.getSharedPreferences("restored", Context.MODE_PRIVATE)
        dst.edit().also { ConfigSnapshot.applyInto(it, parsed) }.commit()
        // The restored StartupApp is the armed shadow startup value, not the package put into
        // StartupApp directly.
        assertEquals("com.example.nav", StartupApp.get(dst))
        assertEquals(120, KeepAliveSeconds.get(dst))
        assertNull(dst.getString(WallpaperMode.key, null)) // not backed up
        // A document with only schema_version does not parse, and version 2 is not a supported
        // snapshot version.
        assertNull(ConfigSnapshot.parse("""{"schema_version":1}"""))
        assertFalse(ConfigSnapshot.isSupportedVersion(2))
    }

    internal companion object {
        /** A root shell for the test: each job runs in a real `sh`, with /data/adb moved into [adb]. */
        fun folderRootShell(adb: File) = ScriptedShell { text ->
            val p = ProcessBuilder("sh", "-c", text.replace("/data/adb", adb.path)).redirectErrorStream(true).start()
            // Output is read to the end before waitFor so the process cannot block on a full pipe;
            // stderr is merged in, and the lines are paired with the exit code.
            p.inputStream.bufferedReader().readLines() to p.waitFor()
        }
    }
}
