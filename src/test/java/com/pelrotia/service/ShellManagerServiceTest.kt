/*
 * Exercises ShellManagerService through its AIDL binder under Robolectric, switching the calling
 * uid with ShadowBinder to check who may call what. JUnit builds a fresh instance per test, so
 * each test creates and binds its own service, and tearDown resets the shadow uid and destroys it.
 * Attach and detach are checked against both the service's static attached flag and the session
 * that ProjectionSessionProvider reports. The before-hook test depends on an explicit attach.
 * ConfigShellTest at the end checks the pure helpers that summarise a hook's exit status and
 * stderr.
 */
package com.pelrotia.service

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.config.CreateVirtualDisplayBefore
import com.pelrotia.coreapi.config.WallpaperFile
import com.pelrotia.coreapi.config.WallpaperMode
import com.pelrotia.engine.IMirrorManager
import com.pelrotia.license.ProjectionSessionProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellManagerServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val controller = Robolectric.buildService(ShellManagerService::class.java).create()
    /**
     * The typed proxy and transactAs below share this one binder, so typed calls and raw
     * transactions reach the same service instance.
     */
    private val binder = controller.get().onBind(Intent(ShellManagerService::class.java.name))
    private val manager = IShellManager.Stub.asInterface(binder)

    @After
    fun tearDown() {
        // Resetting the shadow uid keeps a uid set in one test from carrying into the next.
        ShadowBinder.reset()
        controller.destroy()
    }

    /**
     * Reads the active flag from the provider's get answer. A null answer fails the test through
     * the !!.
     */
    private fun sessionActive(): Boolean =
        ctx.contentResolver.call(ProjectionSessionProvider.SESSION_URI, "get", null, null)!!.getBoolean("active")

    @Test
    fun onlySystemServerAndThisAppReachTheBinder() {
        // Sends a raw getProjectionConfigXml transaction as the given uid and returns what
        // transact returns. Both parcels are recycled whatever happens.
        fun transactAs(uid: Int): Boolean {
            ShadowBinder.setCallingUid(uid)
            val data = Parcel.obtain().apply { writeInterfaceToken(IShellManager.DESCRIPTOR) }
            val reply = Parcel.obtain()
            return try { binder.transact(IShellManager.Stub.TRANSACTION_getProjectionConfigXml, data, reply, 0) } finally { data.recycle(); reply.recycle() }
        }
        // Process.myUid() + 1 is neither the system uid nor this app's, so transact returns false.
        // Both allowed uids get true.
        assertFalse(transactAs(Process.myUid() + 1))
        assertTrue(transactAs(Process.SYSTEM_UID))
        assertTrue(transactAs(Process.myUid()))
    }

    @Test
    fun mirrorManagerIsPublishedBySystemAndFetchedByThisAppOnly() {
        // A plain Binder wrapped as an IMirrorManager. Only its identity is checked later, and no
        // method is called on it.
        val published = IMirrorManager.Stub.asInterface(Binder())
        // The rules traced below: this app may not publish and sees null before anything is
        // published. The system may publish but not fetch. This app then fetches the very object
        // that was published.
        ShadowBinder.setCallingUid(Process.myUid())
        assertThrows { manager.publishMirrorManager(published) }
        assertNull(manager.mirrorManager)
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        assertTrue(manager.publishMirrorManager(published))
        assertThrows { manager.mirrorManager }
        ShadowBinder.setCallingUid(Process.myUid())
        assertSame(published, manager.mirrorManager)
    }

    @Test
    fun attachBeginsAndDetachEndsTheProviderSession() {
        manager.projectionAttached()
        assertTrue(ShellManagerService.isProjectionAttached())
        assertTrue(sessionActive())
        manager.projectionDetached()
        assertFalse(ShellManagerService.isProjectionAttached())
        assertFalse(sessionActive())
    }

    @Test
    fun attachIsRefusedWhileAGearheadRestartIsReserved() {
        // Reserving while detached returns a closeable reservation. While it is held,
        // projectionAttached throws IllegalStateException with the reserved-restart message.
        val reservation = ShellManagerService.reserveGearheadRestartIfDetached()!!
        try {
            manager.projectionAttached()
            fail("attach must be refused during a reserved restart")
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.startsWith(ShellManagerService.RESTART_RESERVED_MESSAGE))
        }
        // Closing the reservation lets attach succeed. Once attached, a new reservation is refused
        // with null.
        reservation.close()
        manager.projectionAttached()
        assertNull(ShellManagerService.reserveGearheadRestartIfDetached())
        // Detaching leaves the static attached flag off, so later tests start detached.
        manager.projectionDetached()
    }

    @Test
    fun beforeHookRunsTheFrozenCommandAndTheConfigIsServedBasic() {
        // The temporary file is deleted so the path does not exist; only the hook's touch can
        // create it, which proves the hook ran.
        val marker = File.createTempFile("before-ran", "").apply { delete(); deleteOnExit() } // in a folder the unprivileged shell can write
        val prefs = KmConfig.projectionPrefs(ctx)
        // The hook is stored in projection prefs as a shell command with the path single-quoted.
        prefs.edit().putString(CreateVirtualDisplayBefore.key, "touch '${marker.absolutePath}'").commit()
        // A legacy-only attach never runs a non-empty hook; after an explicit attach it does.
        assertTrue(manager.createVirtualDisplayBefore())
        assertFalse(marker.exists())
        // destroyVirtualDisplayAfter ends the first round before projectionAttached starts an
        // explicit one.
        manager.destroyVirtualDisplayAfter()
        manager.projectionAttached()
        // After the explicit attach, the same call runs the stored command and the marker file
        // appears.
        assertTrue(manager.createVirtualDisplayBefore())
        assertTrue(marker.exists())

        // The served XML includes the hook's key alongside the rest of the frozen config.
        val xml = manager.projectionConfigXml
        assertTrue(xml.contains(CreateVirtualDisplayBefore.key))
        // Basic mode: the frozen config carries the Basic wallpaper, not the user's.
        assertTrue(xml.contains("renewal"))
        manager.projectionDetached()
    }

    @Test
    fun customWallpaperIsNotServedInBasicMode() {
        // A custom wallpaper file exists and prefs select it, yet projectionWallpaper returns
        // null, as no licence means Basic mode.
        File(ctx.filesDir, "projection_wallpaper").mkdirs()
        File(ctx.filesDir, "projection_wallpaper/custom.img").writeBytes(byteArrayOf(1, 2, 3))
        KmConfig.projectionPrefs(ctx).edit()
            .putString(WallpaperMode.key, "custom").putString(WallpaperFile.key, "custom.img").commit()
        assertNull(manager.projectionWallpaper)
    }

    /**
     * A local helper that shadows JUnit's assertThrows. It passes only on a SecurityException that
     * carries a message. Any other exception propagates, and no exception fails the test.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: SecurityException) {
            assertNotNull(e.message)
            return
        }
        fail("expected a SecurityException")
    }
}

/**
 * Pure checks of the hook-result helpers. No Robolectric runner is needed.
 */
class ConfigShellTest {
    @Test
    fun failedCommandCarriesItsLastStderrLineAndLateKillsAreTimeouts() {
        // With exit 2, the summary is the last non-blank stderr line, trimmed with its whitespace
        // runs collapsed. So " bad\tthing  happened " becomes "bad thing happened".
        val failed = projectionCommandExecution(TimedHookOutcome.FAILED, 2, listOf("first", " bad\tthing  happened ", ""))
        assertEquals("bad thing happened", failed.errorSummary)
        // A successful run has no error summary even when it produced output.
        assertNull(projectionCommandExecution(TimedHookOutcome.SUCCEEDED, 0, listOf("noise")).errorSummary)
        // The same failed exit code 143 is classified as TIMED_OUT after 10050 ms but stays FAILED
        // after 2000 ms, so elapsed time decides.
        assertEquals(TimedHookOutcome.TIMED_OUT, classifyConfigShellOutcome(TimedHookOutcome.FAILED, 143, 10_050))
        assertEquals(TimedHookOutcome.FAILED, classifyConfigShellOutcome(TimedHookOutcome.FAILED, 143, 2_000))
    }
}
