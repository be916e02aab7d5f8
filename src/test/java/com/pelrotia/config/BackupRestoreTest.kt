package com.pelrotia.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.config.DisplayDpi
import com.pelrotia.coreapi.config.KeepAliveSeconds
import com.pelrotia.coreapi.config.KeyShortcutsJson
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.coreapi.config.WallpaperMode
import com.pelrotia.deploy.ScriptedShell
import com.topjohnwu.superuser.Shell
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings backup and restore (J18): the local save, the snapshot text and the restore. */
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
        assertFalse(ConfigBackupStore.exists())
        ConfigRestore.maybeRestore(ctx)
        assertEquals(60, KmConfig.get(ctx, KeepAliveSeconds))
    }

    @Test
    fun snapshotRoundTripsThroughTheRootShell() {
        val adb = Files.createTempDirectory("adb").toFile()
        ScriptedShell.install(FolderRootShell(adb))
        try {
            val r = KmConfig.setAndBackupBlocking(ctx, DisplayDpi, 240)
            assertTrue(r.localSaved && r.rootBackupSaved)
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

    /** A root shell for the test: each job runs in a real `sh`, with /data/adb moved into [adb]. */
    private class FolderRootShell(private val adb: File) : Shell() {
        override fun getStatus(): Int = ROOT_SHELL
        override fun isAlive(): Boolean = true
        override fun close() {}
        override fun newJob(): Job = object : Job() {
            private val cmds = mutableListOf<String>()
            private var out: MutableList<String>? = null
            private var err: MutableList<String>? = null
            override fun add(vararg commands: String): Job = apply { cmds += commands }
            override fun to(out: MutableList<String>?): Job = apply { this.out = out }
            override fun to(out: MutableList<String>?, err: MutableList<String>?): Job = apply { this.out = out; this.err = err }
            override fun enqueue() = CompletableFuture.completedFuture(exec())
            override fun exec(): Result {
                val p = ProcessBuilder("sh", "-c", cmds.joinToString("\n").replace("/data/adb", adb.path)).start()
                val o = (out ?: mutableListOf()).apply { addAll(p.inputStream.bufferedReader().readLines()) }
                val e = (err ?: mutableListOf()).apply { addAll(p.errorStream.bufferedReader().readLines()) }
                val code = p.waitFor()
                return object : Result() {
                    override fun getOut(): MutableList<String> = o
                    override fun getErr(): MutableList<String> = e
                    override fun getCode(): Int = code
                }
            }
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
        val parsed = ConfigSnapshot.parse(ConfigSnapshot.serialize(src, 1L))!!
        val dst = ctx.getSharedPreferences("restored", Context.MODE_PRIVATE)
        dst.edit().also { ConfigSnapshot.applyInto(it, parsed) }.commit()
        assertEquals("com.example.nav", StartupApp.get(dst))
        assertEquals(120, KeepAliveSeconds.get(dst))
        assertNull(dst.getString(WallpaperMode.key, null)) // not backed up
        assertNull(ConfigSnapshot.parse("""{"schema_version":1}"""))
        assertFalse(ConfigSnapshot.isSupportedVersion(2))
    }
}
