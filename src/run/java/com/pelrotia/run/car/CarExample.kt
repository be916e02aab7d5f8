package com.pelrotia.run.car

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.MirrorApi
import com.pelrotia.R
import com.pelrotia.engine.IMirrorManager
import com.pelrotia.engine.IVirtualDisplayCreatedListener
import com.pelrotia.service.IShellManager
import com.pelrotia.service.ShellManagerService
import com.pelrotia.service.AaActivityService
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import com.pelrotia.ui.aa.KmDisplayActivity
import com.pelrotia.ui.aa.ProjectionInputMode
import com.pelrotia.ui.aa.RecentTaskInfo
import com.pelrotia.ui.aa.showRecents
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy
import java.io.File
import kotlin.system.exitProcess

/**
 * Does the car-projection app's part for the car screen, under Robolectric: binds the car activity
 * service, starts the activity it names, hands the projection view its surface, shows the recents
 * overlay, feeds car keys and a rotary turn, prints what the screen did with them (and the calls
 * that reached the mirror service) and saves a screenshot (-Dshot).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w800dp-h480dp-land-mdpi")
class CarScreen {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // 0. Android binds the App's shell-manager broker for the mirror engine. The mirror service
        // itself lives in system_server, which is not here: a recorder publishes itself in its place
        // and prints every call the car screen makes to it.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val broker = Robolectric.buildService(ShellManagerService::class.java).create().get()
            .onBind(Intent(ShellManagerService::class.java.name))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ShellManagerService::class.java), broker)
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        IShellManager.Stub.asInterface(broker).publishMirrorManager(mirrorRecorder())
        ShadowBinder.setCallingUid(Process.myUid())
        MirrorApi.isProjectionReady()
        idle()

        // 1. The car app binds the car activity service and starts the CarActivity it names.
        val service = Robolectric.buildService(AaActivityService::class.java).create().get()
        println("bound ${service.javaClass.name}: ${service.onBind(Intent()) != null}, car activity ${service.carActivity.name}")
        val activity = Robolectric.buildActivity(service.carActivity).setup().get() as KmDisplayActivity
        idle()

        // 2. The car surface is ready: the projection view gets its surface and asks for the display.
        val display = activity.findViewById<TextureView>(R.id.tvDisplay)!!
        println("projection view ${display.javaClass.simpleName} ${display.width}x${display.height}")
        runCatching { display.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), display.width, display.height) }
            .onFailure { println("surface: $it") }
        idle()

        // 3. Car keys and a rotary turn, the way the head unit delivers them.
        val now = SystemClock.uptimeMillis()
        for ((name, code) in listOf(
            "DPAD_DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "DPAD_CENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK,
            "MEDIA_NEXT" to KeyEvent.KEYCODE_MEDIA_NEXT,
            "F1" to KeyEvent.KEYCODE_F1,
        )) {
            val down = activity.onKeyDown(code, KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 2, 0))
            val up = activity.onKeyUp(code, KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, 2, 0))
            println("key $name -> ${if (down) "pressed on the projection" else "passed to Android Auto"} (key-up ${if (up) "consumed" else "passed"})")
        }
        // Android Auto's own BACK copy right after the real one (no time, no device).
        val copy = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        println("key BACK (Android Auto's synthetic copy) -> consumed=$copy")
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, -2f) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val turn = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
        println("rotary turn -2 -> handled=${KmDisplayActivity.dispatchGenericMotion(activity, turn)}")
        idle()

        // 4. The recents overlay, shown by the projection display adapter; the car screen plays the
        // projection display and the example hands it the tasks the system would list.
        val adapter = AaVirtualDisplayAdapter(activity.applicationContext)
        @Suppress("DEPRECATION")
        adapter.mDisplayId = activity.windowManager.defaultDisplay.displayId
        adapter.mDisplayWindowContext = activity
        adapter.mDisplayWindowManager = activity.windowManager
        adapter.showRecents(adapter.mProjectionInputCoordinator.capture(ProjectionInputMode.NAVIGATION))
        repeat(10) { idle(); Thread.sleep(100) }
        val overlay = adapter.mRecentsBinding?.root
        adapter.mRecentsAdapter.setItems(
            listOf(RecentTaskInfo(null, 41, "Maps", null), RecentTaskInfo(null, 42, "Music", null)),
            "16:9",
        )
        idle()
        println("recents overlay shown=${overlay?.isAttachedToWindow == true}")

        println("---- car screen ----")
        dump(activity.window.decorView, 0)
        overlay?.let { dump(it, 0) }
        println("---- log ----")
        ShadowLog.getLogs().filter { it.tag.startsWith("KM_") }.forEach { println("${it.tag}: ${it.msg}") }
        shot(activity.window.decorView, overlay, System.getProperty("shot")?.takeIf { it.isNotEmpty() } ?: "target/car-screen.png")
    }

    /** Prints each mirror-service call; a display request is answered with display 7. */
    private fun mirrorRecorder(): IMirrorManager {
        val binder = Binder()
        val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMirrorManager::class.java)) { _, m, args ->
            val shown = args?.joinToString { a -> if (a is Number || a is Boolean || a is String) "$a" else a?.javaClass?.simpleName?.ifEmpty { "callback" } ?: "null" }
            if (m.name != "asBinder") println("mirror service <- ${m.name}(${shown ?: ""})")
            if (m.name == "onCreateDisplay") (args!![3] as IVirtualDisplayCreatedListener).onAvailableDisplay(7, true)
            when {
                m.name == "asBinder" -> binder
                m.returnType == java.lang.Boolean.TYPE -> true
                else -> null
            }
        } as IMirrorManager
        binder.attachInterface(recorder, IMirrorManager.DESCRIPTOR)
        return recorder
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " text=\"$it\"" } ?: ""
        if (id != null || text.isNotEmpty()) println("  ".repeat(depth) + "${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private fun shot(root: View, overlay: View?, path: String) {
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        overlay?.takeIf { it.width > 0 }?.draw(canvas)
        val f = File(path).absoluteFile
        f.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bmp.width}x${bmp.height} -> $f")
    }
}

object CarExample {
    @JvmStatic fun main(args: Array<String>) {
        val r = JUnitCore.runClasses(CarScreen::class.java)
        r.failures.forEach { println(it.trace) }
        println(if (r.wasSuccessful()) "car example: OK" else "car example: FAILED")
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}
