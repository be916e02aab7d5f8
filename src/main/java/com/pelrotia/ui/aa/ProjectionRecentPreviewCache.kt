/*
 * Keeps a bounded per-task cache of recents preview bitmaps and captures the projection display
 * through a platform screen-capture API that it finds by reflection. Requests run on one daemon
 * thread. The platform also delivers its result through that same executor, wrapped so that a
 * rejection produces null. Results reach the caller's callback as a downscaled software bitmap or
 * as null, and captureBlocking waits for that callback on a latch. close blocks further captures,
 * clears the cache and shuts down the executor.
 */
package com.pelrotia.ui.aa

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.OutcomeReceiver
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

internal class ProjectionRecentPreviewCache(
    capacity: Int = 8,
    private val maxWidthPx: Int = 360,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "KmDisplay-preview-capture").apply { isDaemon = true }
    }
) : AutoCloseable {
    private val store = BoundedRecentPreviewStore<Bitmap>(capacity)
    // Set by close and checked both before queuing and again on the capture thread, so work that
    // starts late reports null.
    private val closed = AtomicBoolean(false)
    // Log-once gates, so repeated failures write one log line each.
    private val unsupportedLogged = AtomicBoolean(false)
    private val captureFailureLogged = AtomicBoolean(false)

    fun get(taskId: Int): Bitmap? = store.get(taskId)

    fun put(taskId: Int, bitmap: Bitmap) { store.put(taskId, bitmap) }
    fun remove(taskId: Int) { store.remove(taskId) }

    fun captureAsync(displayId: Int, onResult: (Bitmap?) -> Unit) {
        // After close, this answers null on the calling thread without touching the executor.
        if (closed.get()) return onResult(null)
        // A shut-down or rejecting executor gives the callback null instead of throwing
        // RejectedExecutionException to the caller.
        rejectionSafeExecutor(executor) { onResult(null) }.execute { requestCapture(displayId, onResult) }
    }

    /**
     * Waits up to [timeoutMs] for a capture of [displayId]; returns null on timeout or when closed.
     */
    fun captureBlocking(displayId: Int, timeoutMs: Long = 1_200L): Bitmap? {
        if (closed.get()) return null
        val latch = CountDownLatch(1)
        var result: Bitmap? = null
        // The callback may run on another thread; countDown followed by a successful await makes
        // the written result visible to this thread.
        captureAsync(displayId) { bitmap ->
            result = bitmap
            latch.countDown()
        }
        // On timeout the capture keeps running, and this caller drops its later bitmap.
        return if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) result else null
    }

    private fun requestCapture(displayId: Int, onResult: (Bitmap?) -> Unit) {
        if (closed.get()) return onResult(null)
        try {
            val screenCaptureType = Class.forName("android.window.ScreenCapture\$ScreenCaptureParams")
            val callbackType = OutcomeReceiver::class.java as Class<OutcomeReceiver<Any, Exception>>
            val builderClass = Class.forName("android.window.ScreenCapture\$ScreenCaptureParams\$Builder")
            val builder = builderClass.getConstructor(Int::class.javaPrimitiveType).newInstance(displayId)
            builderClass.getMethod("setSecureContentPolicy", Int::class.javaPrimitiveType).invoke(builder, 1)
            builderClass.getMethod("setProtectedContentPolicy", Int::class.javaPrimitiveType).invoke(builder, 1)
            builderClass.getMethod("setIncludeSystemOverlays", Boolean::class.javaPrimitiveType).invoke(builder, false)
            val params = builderClass.getMethod("build").invoke(builder)
            val receiver = object : OutcomeReceiver<Any, Exception> {
                override fun onResult(result: Any) {
                    val bitmap = runCatching { result.toPreviewBitmap() }
                        .onFailure(::logCaptureFailure)
                        .getOrNull()
                    onResult(bitmap)
                }
                override fun onError(error: Exception) {
                    logCaptureFailure(error)
                    onResult(null)
                }
            }
            Class.forName("android.window.ScreenCapture")
                .getMethod("capture", screenCaptureType, Executor::class.java, callbackType)
                .invoke(null, params, rejectionSafeExecutor(executor) { onResult(null) }, receiver)
        } catch (expected: Throwable) {
            // Reflection wraps exceptions thrown by the invoked method in
            // InvocationTargetException. Unwrapping it lets a missing class or method inside the
            // call count as unsupported.
            val cause = (expected as? InvocationTargetException)?.targetException ?: expected
            // A missing class or method means the API is absent on this platform. This is logged
            // once as information, not as a capture failure.
            if (cause is ClassNotFoundException || cause is NoSuchMethodException) {
                if (unsupportedLogged.compareAndSet(false, true)) {
                    log(TAG, "projection-display preview capture is unavailable on this platform; recents keeps using system task snapshots and app-icon fallbacks")
                }
            } else {
                logCaptureFailure(cause)
            }
            // Any failure while building or sending the request still reports null, so waiters
            // such as captureBlocking are released.
            onResult(null)
        }
    }

    private fun logCaptureFailure(failure: Throwable) {
        if (captureFailureLogged.compareAndSet(false, true)) {
            logw(TAG, "projection-display preview capture failed; recents will keep app-icon fallbacks", failure)
        }
    }

    private fun Any.toPreviewBitmap(): Bitmap? {
        val buffer = javaClass.getMethod("getHardwareBuffer").invoke(this) as? HardwareBuffer ?: return null
        // The color space is optional; if its getter is missing, null is passed to
        // wrapHardwareBuffer.
        val colorSpace = runCatching {
            javaClass.getMethod("getColorSpace").invoke(this) as? ColorSpace
        }.getOrNull()
        // The nested finally blocks recycle the hardware bitmap and close the buffer on every
        // exit, including the early null returns.
        try {
            val hardware = Bitmap.wrapHardwareBuffer(buffer, colorSpace) ?: return null
            try {
                // Copies into a software ARGB_8888 bitmap, which is a separate bitmap from the
                // hardware one recycled below.
                val software = hardware.copy(Bitmap.Config.ARGB_8888, false) ?: return null
                if (software.width <= maxWidthPx) return software
                // Keeps the aspect ratio. For example, a 1080x720 capture with maxWidthPx 360
                // scales by 1/3 to 360x240. Height never drops below 1.
                val height = (software.height * (maxWidthPx.toFloat() / software.width)).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(software, maxWidthPx, height, true)
                // createScaledBitmap can return its source instance, so the source is recycled
                // only when a distinct bitmap came back.
                if (scaled !== software) software.recycle()
                return scaled
            } finally {
                hardware.recycle()
            }
        } finally {
            buffer.close()
        }
    }

    override fun close() {
        // Only the first close call cleans up; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        store.clear()
        // shutdownNow discards queued captures without running them, so their callbacks never fire
        // and captureBlocking waiters end on timeout.
        executor.shutdownNow()
    }

    private companion object {
        const val TAG = "KM_RecentTaskLoader"
    }
}
