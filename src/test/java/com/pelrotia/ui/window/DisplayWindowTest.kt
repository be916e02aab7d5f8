package com.pelrotia.ui.window

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import org.junit.Assert.assertEquals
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
    private val window = DisplayWindow(ctx, adapter)

    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(wm).views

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
    fun aMirrorSwitchChangeEndsTheKeepAliveAtOnce() {
        window.show()
        window.startKeepAlive(30)
        val countdown = window.mDestroyJob!!
        MirrorSwitchTeardown(window).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(countdown.isCancelled)
        assertNull(window.mDestroyJob)
        assertEquals(emptyList<View>(), windows())
    }
}
