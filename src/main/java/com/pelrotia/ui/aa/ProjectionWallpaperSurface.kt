package com.pelrotia.ui.aa

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceControl
import com.github.kyuubiran.ezxhelper.utils.argTypes
import com.github.kyuubiran.ezxhelper.utils.args
import com.github.kyuubiran.ezxhelper.utils.invokeMethod
import com.pelrotia.engine.log
import com.pelrotia.engine.logd
import com.pelrotia.engine.util.Instances

/**
 * Draws the prepared wallpaper bitmap on a surface reparented at the BOTTOM of one projection
 * display's root surface. The drawing runs on a background thread.
 */
class ProjectionWallpaperSurface(private val tag: String) {
    @Volatile private var surfaceControl: SurfaceControl? = null
    @Volatile private var generation: Int = 0

    /** The dimensions most recently asked for, recorded before the draw starts. */
    @Volatile private var requestedSize: Pair<Int, Int>? = null

    /** What is currently drawn; set once a draw has succeeded and cleared on detach. */
    @Volatile private var shownIdentity: WallpaperIdentity? = null

    fun requestedSize(): Pair<Int, Int>? = requestedSize

    fun shownIdentity(): WallpaperIdentity? = shownIdentity

    fun apply(displayId: Int, identity: WallpaperIdentity, bitmapSupplier: () -> Bitmap?) {
        val w = identity.width
        val h = identity.height
        // Size and generation are recorded before the draw; a newer request invalidates this one.
        val myGen = synchronized(this) {
            detachLocked()
            requestedSize = w to h
            ++generation
        }
        // Each call starts its own thread, so draws can overlap. Only the one whose generation is
        // still current keeps its surface.
        Thread({
            // The identity is recorded at the end of [draw], once the pixels are actually up: a
            // failed draw leaves nothing recorded.
            draw(displayId, w, h, myGen, bitmapSupplier, identity)
        }, "KmProjWallpaper-$displayId").apply { isDaemon = true }.start()
    }

    /**
     * Bumping the generation makes any draw still in flight discard its surface instead of keeping
     * it.
     */
    fun release() {
        synchronized(this) {
            detachLocked()
            requestedSize = null
            ++generation
        }
    }

    /**
     * Each step is caught separately, so the release still runs if reparenting fails.
     */
    private fun detach(sc: SurfaceControl) {
        runCatching { SurfaceControl.Transaction().reparent(sc, null).apply() }
        runCatching { sc.release() }
    }

    private fun detachLocked() {
        surfaceControl?.let { sc -> detach(sc) }
        surfaceControl = null
        shownIdentity = null
    }

    private fun draw(
        displayId: Int,
        w: Int,
        h: Int,
        myGen: Int,
        bitmapSupplier: () -> Bitmap?,
        identity: WallpaperIdentity,
    ) {
        // The bitmap is obtained here, on the background thread, not on the caller's.
        val bitmap = runCatching { bitmapSupplier() }.getOrNull() ?: run {
            log(tag, "projection wallpaper: no bitmap on $displayId"); return
        }

        val sc = createBottomSurface(displayId, w, h, myGen) ?: run {
            log(tag, "projection wallpaper: createBottomSurface null on $displayId"); return
        }
        try {
            val ctor = Surface::class.java.getConstructor(SurfaceControl::class.java)
            val surface = ctor.newInstance(sc)
            val canvas = surface.lockCanvas(null)
            val src = WallpaperScaling.centerCropSrc(bitmap.width, bitmap.height, w, h)
            canvas.drawBitmap(
                bitmap,
                Rect(src.left, src.top, src.right, src.bottom),
                Rect(0, 0, w, h),
                null
            )
            surface.unlockCanvasAndPost(canvas)
            // Only the Surface wrapper is released here. The SurfaceControl stays attached until
            // it is detached.
            surface.release()

            synchronized(this) {
                // A newer apply or release came in while drawing. This surface would no longer be
                // tracked, so it is torn down rather than left visible.
                if (generation != myGen) {
                    detach(sc)
                } else {
                    surfaceControl = sc
                    shownIdentity = identity
                    log(tag, "projection wallpaper applied on $displayId ($identity)")
                }
            }
        } catch (t: Throwable) {
            log(tag, "projection wallpaper draw failed on $displayId", t)
            // Nothing is recorded on failure, so the shown identity stays null and the next check
            // asks for a redraw.
            detach(sc)
        }
    }

    private fun createBottomSurface(displayId: Int, w: Int, h: Int, myGen: Int): SurfaceControl? {
        return try {
            val iwm = Instances.iWindowManager
            val mRoot = iwm.javaClass.getDeclaredField("mRoot").apply { isAccessible = true }.get(iwm) ?: run {
                log(tag, "mRoot null"); return null
            }
            var dc: Any? = null
            var attempts = 0
            // Polled up to 10 times, 100 ms apart, as long as this request is still the current one.
            while (dc == null && attempts < 10) {
                // A superseded request stops waiting instead of using up the remaining attempts.
                if (generation != myGen) return null
                dc = mRoot.invokeMethod("getDisplayContent", args(displayId), argTypes(Int::class.java))
                if (dc == null) {
                    Thread.sleep(100)
                    attempts++
                }
            }
            val displayContent = dc ?: run { log(tag, "DisplayContent null for $displayId"); return null }

            val rootSc = (runCatching {
                displayContent.javaClass.getMethod("getSurfaceControl").invoke(displayContent)
            }.getOrElse {
                logd(tag, "getSurfaceControl() reflection failed on $displayId, trying mSurfaceControl field: ${it.message}")
                null
            } ?: run {
                // Fallback: walk the class hierarchy to find the mSurfaceControl field.
                var c: Class<*>? = displayContent.javaClass
                var found: Any? = null
                // getDeclaredField only sees the fields of one class, so each superclass is tried
                // in turn until one holds a non-null value.
                while (c != null) {
                    found = runCatching {
                        c!!.getDeclaredField("mSurfaceControl").apply { isAccessible = true }.get(displayContent)
                    }.getOrNull()
                    if (found != null) break
                    c = c!!.superclass
                }
                found
            }) as? SurfaceControl ?: run { log(tag, "rootSc null for $displayId"); return null }

            val builder = SurfaceControl.Builder()
                .setName("KmProjectionWallpaper-$displayId")
            // The buffer matches the requested size, so the destination rectangle used when
            // drawing covers it exactly.
            builder.invokeMethod("setBufferSize", args(w, h), argTypes(Int::class.java, Int::class.java))
            builder.invokeMethod("setFormat", args(PixelFormat.RGBA_8888), argTypes(Int::class.java))
            val sc = builder.build()
            val t = SurfaceControl.Transaction()
            t.reparent(sc, rootSc)
            // A very low layer keeps the wallpaper below the other children of the display's root
            // surface.
            t.invokeMethod("setLayer", args(sc, -1_000_000), argTypes(SurfaceControl::class.java, Int::class.java))
            t.invokeMethod("show", args(sc), argTypes(SurfaceControl::class.java))
            t.apply()
            sc
        } catch (t: Throwable) {
            log(tag, "createBottomSurface failed for $displayId", t); null
        }
    }
}
