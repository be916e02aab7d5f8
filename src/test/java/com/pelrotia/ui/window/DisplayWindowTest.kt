/*
 * Drives DisplayWindow under Robolectric, reading the windows it adds back from the shadow window
 * manager and clicking or dragging views inside them. JUnit builds a new instance for each test,
 * so every test starts with a fresh adapter, a fresh window and a close counter at zero.
 * Keep-alive tests wait in real time and idle the main looper in between. One test runs a whole
 * MirrorService session through a bound fake shell manager, to see a kept display handed back,
 * resized or replaced. It then resets MirrorService's once-per-process readiness so that
 * systemReady can run again.
 */
package com.pelrotia.ui.window

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.config.ProjectionPrefsXml
import com.pelrotia.coreapi.config.KeepAliveSeconds
import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.engine.IMirrorManager
import com.pelrotia.engine.IVirtualDisplayCreatedListener
import com.pelrotia.engine.MirrorService
import com.pelrotia.service.IShellManager
import com.pelrotia.service.ShellManagerService
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DisplayWindowTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val adapter = AaVirtualDisplayAdapter(ctx)
    /**
     * Counts how often the window's close callback runs; the disconnect test expects exactly one
     * call.
     */
    private var closed = 0
    private val window = DisplayWindow(ctx, adapter) { closed++ }

    /**
     * These are the views that are added and not yet removed, in the order they were added: the
     * controller comes first and the mirror panel after it.
     */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(wm).views

    /** Waits [seconds] of real time (the keep-alive's delays and probe run off the main looper), running the main looper. */
    private fun runFor(seconds: Int) = repeat(seconds * 10) {
        // runFor(2) makes 20 steps of 100 ms, about 2 s, and idles the main looper after each step
        // so that work posted in the meantime runs.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Down time, event time and meta state are 0, and the same view gets DOWN, MOVE and UP in
     * turn.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun thePillOpensTheSheetAndExitTearsEverythingDown() {
        window.show()
        val controller = windows().single()
        controller.requireViewById<View>(R.id.pill).performClick()
        assertEquals(View.VISIBLE, controller.requireViewById<View>(R.id.sheet).visibility)

        controller.requireViewById<View>(R.id.row_exit).performClick()
        assertEquals(emptyList<View>(), windows())
        assertTrue(adapter.mDestroyed)
    }

    @Test
    fun aDisconnectCountsDownOnTheLockedControllerThenTearsDown() {
        window.show()
        // A 1 s keep-alive whose check always returns true: while it runs, the countdown is
        // visible and the view row is disabled. After 2 s everything is gone and close has run
        // once.
        window.startKeepAlive(1) { true }
        val controller = windows().single()
        assertEquals(View.VISIBLE, controller.requireViewById<View>(R.id.countdown).visibility)
        assertFalse(controller.requireViewById<View>(R.id.row_view).isEnabled)
        runFor(2)
        assertEquals(emptyList<View>(), windows())
        assertTrue(adapter.mDestroyed)
        assertEquals(1, closed)
    }

    @Test
    fun aMirrorSwitchChangeEndsTheKeepAliveAtOnce() {
        window.show()
        var reusable: Boolean? = null
        // The check returns null at first and false later, and the 30 s countdown must end long
        // before it could expire.
        window.startKeepAlive(30) { reusable }
        runFor(1)
        // An unreadable state only warns; the switch change is seen at the next recheck.
        val countdown = window.mDestroyJob!!
        reusable = false
        runFor(2)
        assertTrue(countdown.isCancelled)
        assertNull(window.mDestroyJob)
        assertEquals(emptyList<View>(), windows())
    }

    /** The App's shell manager for a session with the mirror on (test-only: the App freezes one only with a licence). */
    private class MirrorOnSession : IShellManager.Stub() {
        /**
         * Returned by isMirrorEnabledLive; the test sets it to false to make the session not
         * reusable.
         */
        var reusable = true
        override fun createVirtualDisplayBefore() = true
        override fun destroyVirtualDisplayAfter() = true
        override fun getMirrorManager(): IMirrorManager? = null
        override fun publishMirrorManager(manager: IMirrorManager?) = false
        override fun projectionAttached() = Unit
        override fun projectionDetached() = Unit
        /**
         * The prefs turn the mirror on with a 30 s keep-alive, long enough for the countdown to
         * still run during the later requests.
         */
        override fun getProjectionConfigXml() = ProjectionPrefsXml.serialize(mapOf(MirrorEnabled.key to true, KeepAliveSeconds.key to 30))
        override fun getProjectionWallpaper(): ParcelFileDescriptor? = null
        override fun isMirrorEnabledLive() = reusable
        override fun publishProjectionFocusState(barHasFocus: Boolean, focusAccent: Int) = Unit
    }

    @Test
    fun androidAutoBackWithinTheKeepAliveGetsTheKeptDisplayBack() {
        val session = MirrorOnSession()
        // Robolectric hands this stub back to any bindService call for ShellManagerService.
        shadowOf(ctx).setComponentNameAndServiceForBindService(ComponentName(ctx, ShellManagerService::class.java), session)
        MirrorService.systemReady()
        val mirror = MirrorService.instance
        val delivered = mutableListOf<Int>()
        // Asks for a display at 160 dpi and records every display id the listener gets, ignoring
        // the available flag; runFor(1) lets the delivery arrive.
        fun request(width: Int, height: Int) = mirror.onCreateDisplay(width, height, 160, object : IVirtualDisplayCreatedListener.Stub() {
            override fun onAvailableDisplay(displayId: Int, available: Boolean) {
                delivered += displayId
            }
        }).also { runFor(1) }
        fun countdown() = windows().single().requireViewById<View>(R.id.countdown).visibility
        val displays = ctx.getSystemService(DisplayManager::class.java)!!
        try {
            request(1280, 720)
            val id = delivered.single()
            // Ending the session starts the keep-alive countdown on the controller instead of
            // tearing it down.
            mirror.onDestroyDisplay()
            runFor(1)
            assertEquals(View.VISIBLE, countdown())
            // Back with the same size: the same display, the keep-alive over, the controller unlocked.
            request(1280, 720)
            assertEquals(listOf(id, id), delivered)
            assertEquals(View.GONE, countdown())
            assertTrue(windows().single().requireViewById<View>(R.id.row_view).isEnabled)
            // Back with another size: the kept display is resized.
            mirror.onDestroyDisplay()
            request(1920, 1080)
            assertEquals(id, delivered.last())
            // getRealSize reads the kept display, which now reports 1920 x 1080.
            assertEquals(Point(1920, 1080), Point().also { displays.getDisplay(id).getRealSize(it) })
            // A session that may not be reused (the mirror switch changed) gets a new display.
            mirror.onDestroyDisplay()
            session.reusable = false
            request(1280, 720)
            assertNotEquals(id, delivered.last())
            // The old display is gone: DisplayManager no longer returns it for its id.
            assertNull(displays.getDisplay(id))
            mirror.onDestroyDisplay()
            runFor(1)
        } finally {
            // systemReady runs once a process; the tests of the hooks start before it.
            val once = MirrorService::class.java.getDeclaredField("ready").apply { isAccessible = true }.get(null)
            once.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(once, null)
            once.javaClass.getDeclaredField("ran").apply { isAccessible = true }.setBoolean(once, false)
        }
    }

    @Test
    fun aDraggedPillRestsAtTheNearerSideOnScreen() {
        window.show()
        val controller = windows().single()
        val pill = controller.requireViewById<View>(R.id.pill)
        touch(pill, MotionEvent.ACTION_DOWN, 10f, 10f)
        // A drag from (10, 10) to (200, 5000), far past the bottom of the screen. The controller
        // must end with its right edge 8 px from the screen's right and its bottom on the screen's
        // bottom. The sheet stays hidden, so the drag was not taken as a click.
        touch(pill, MotionEvent.ACTION_MOVE, 200f, 5000f)
        touch(pill, MotionEvent.ACTION_UP, 200f, 5000f)
        val lp = controller.layoutParams as WindowManager.LayoutParams
        val screen = ctx.resources.displayMetrics
        assertEquals(screen.widthPixels - 8, lp.x + controller.measuredWidth)
        assertEquals(screen.heightPixels, lp.y + controller.measuredHeight)
        assertEquals(View.GONE, controller.requireViewById<View>(R.id.sheet).visibility)
    }

    @Test
    fun theMirrorPanelShowsTheWholeDisplayScaledToThePhone() {
        // The display is 16:9. The panel's surface is as wide as the screen minus the horizontal
        // padding of rl_layout, and its height follows the ratio in integer division: a width of
        // 300 gives 300 * 720 / 1280 = 168.
        adapter.mWidth = 1280
        adapter.mHeight = 720
        window.show()
        val controller = windows().single()
        controller.requireViewById<View>(R.id.pill).performClick()
        controller.requireViewById<View>(R.id.row_view).performClick()
        // The mirror panel is added after the controller, so it is the last window.
        val panel = windows().last()
        val padding = panel.requireViewById<View>(R.id.rl_layout).run { paddingLeft + paddingRight }
        val lp = panel.requireViewById<View>(R.id.sv_mirror).layoutParams
        assertEquals(ctx.resources.displayMetrics.widthPixels - padding, lp.width)
        assertEquals(lp.width * 720 / 1280, lp.height)
    }
}
