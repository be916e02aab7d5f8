package com.pelrotia.ui.window

import android.app.WindowConfiguration
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.pelrotia.R
import com.pelrotia.coreapi.ui.ModuleThemedContext
import com.pelrotia.databinding.WindowControllerBinding
import com.pelrotia.databinding.WindowMirrorBinding
import com.pelrotia.engine.log
import com.pelrotia.engine.util.Instances
import com.pelrotia.runMain
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import com.pelrotia.ui.aa.ProjectionInputMode
import com.pelrotia.ui.aa.ProjectionInputUpdate
import com.pelrotia.ui.aa.dispatchProjectionInput
import com.pelrotia.ui.aa.launchHomeApp
import com.pelrotia.ui.aa.moveTaskId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * The phone-side windows of a projection, installed by MirrorService: the controller (a pill that
 * opens a sheet with view / push to car / exit, and the keep-alive countdown) and the mirror panel
 * that shows the projection display on the phone with back, home and recents buttons.
 */
class DisplayWindow(val mContext: Context, val displayAdapter: AaVirtualDisplayAdapter) {

    /** Recents-button taps not yet committed; [TapCountFlush] reads it from the button's tag. */
    internal data class PendingRecentsTap(val count: Int, val input: ProjectionInputUpdate)

    private val mWindowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val mInflater = LayoutInflater.from(ModuleThemedContext.createAppCompatContext(mContext))
    private val mInteractiveMonitor = InteractiveMonitor(mContext, displayAdapter)
    private var mController: WindowControllerBinding? = null
    private var mMirror: WindowMirrorBinding? = null

    /** The pending keep-alive teardown; null when none is running. */
    var mDestroyJob: Job? = null

    fun show() {
        val b = WindowControllerBinding.inflate(mInflater)
        mController = b
        b.pill.setOnClickListener { expandSheet() }
        b.rowView.setOnClickListener { toggleMirror() }
        b.rowPush.setOnClickListener { pushToCar() }
        b.rowExit.setOnClickListener { finishDestroy() }
        collapseToPill()
        mWindowManager.addView(b.root, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
        })
        mInteractiveMonitor.init()
        log(TAG, "controller shown for display ${displayAdapter.mDisplayId}")
    }

    fun collapseToPill() {
        val b = mController ?: return
        b.sheet.visibility = View.GONE
        b.pill.visibility = View.VISIBLE
    }

    private fun expandSheet() {
        val b = mController ?: return
        b.pill.visibility = View.GONE
        b.sheet.visibility = View.VISIBLE
    }

    /**
     * Counts down [seconds] on the controller, then tears the windows down; a projection that
     * comes back first calls [cancelKeepAlive].
     */
    fun startKeepAlive(seconds: Int) {
        val b = mController ?: return finishDestroy()
        mDestroyJob?.cancel()
        b.countdown.visibility = View.VISIBLE
        b.countdown.start(seconds * 1000L)
        mDestroyJob = runMain {
            delay(seconds * 1000L)
            log(TAG, "keep-alive of ${seconds}s ran out -> tearing down")
            finishDestroy()
        }
    }

    fun cancelKeepAlive() {
        mDestroyJob?.cancel()
        mDestroyJob = null
        mController?.countdown?.apply { cancel(); visibility = View.GONE }
    }

    /** Removes both windows and takes the projection display down with them. */
    fun finishDestroy() {
        mDestroyJob = null
        hideMirror()
        mController?.let { b -> runCatching { mWindowManager.removeViewImmediate(b.root) } }
        mController = null
        mInteractiveMonitor.release()
        displayAdapter.destroy()
        log(TAG, "windows removed")
    }

    private fun toggleMirror() {
        if (mMirror != null) hideMirror() else showMirror()
    }

    private fun showMirror() {
        val b = WindowMirrorBinding.inflate(mInflater)
        mMirror = b
        b.svMirror.holder.addCallback(MirrorSurfaceCallback(b, this))
        b.tvVirtualDisplayInfo.text = "display ${displayAdapter.mDisplayId}"
        b.ibBack.setOnClickListener {
            displayAdapter.dispatchProjectionInput(ProjectionInputMode.TOUCH) { adapter, _ ->
                adapter.pressKey(KeyEvent.KEYCODE_BACK)
            }
        }
        b.ibHome.setOnClickListener {
            displayAdapter.dispatchProjectionInput(ProjectionInputMode.TOUCH) { adapter, _ -> adapter.launchHomeApp() }
        }
        b.ibRecentTask.setOnClickListener { v -> onRecentsTap(v) }
        mWindowManager.addView(b.root, overlayParams(WindowManager.LayoutParams.MATCH_PARENT))
        collapseToPill()
    }

    private fun hideMirror() {
        val b = mMirror ?: return
        mMirror = null
        runCatching { mWindowManager.removeViewImmediate(b.root) }
    }

    /**
     * Each tap records touch input and raises the count on the button; the first one schedules the
     * flush that commits them together.
     */
    private fun onRecentsTap(button: View) {
        val pending = button.getTag(R.id.tap_count) as? PendingRecentsTap
        val input = displayAdapter.mProjectionInputCoordinator.capture(ProjectionInputMode.TOUCH)
        button.setTag(R.id.tap_count, PendingRecentsTap((pending?.count ?: 0) + 1, input))
        if (pending == null) runMain { TapCountFlush(button, this@DisplayWindow).flush() }
    }

    /** Moves the phone's foreground app onto the projection display, if there is one. */
    private fun pushToCar() {
        val task = runCatching {
            Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(0).firstOrNull {
                it.topActivity != null &&
                    it.configuration.windowConfiguration.activityType == WindowConfiguration.ACTIVITY_TYPE_STANDARD
            }
        }.getOrNull()
        if (task != null && displayAdapter.moveTaskId(task.taskId, true)) {
            PushToCarCollapse(this).run()
        } else {
            PushToCarNoneNotice(this).run()
        }
    }

    private fun overlayParams(size: Int) = WindowManager.LayoutParams(
        size,
        size,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    )

    private companion object {
        const val TAG = "KM_DisplayWindow"
    }
}
