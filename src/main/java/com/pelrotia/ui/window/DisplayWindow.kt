package com.pelrotia.ui.window

import android.app.WindowConfiguration
import android.content.Context
import android.graphics.PixelFormat
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import com.pelrotia.R
import com.pelrotia.coreapi.ui.ModuleThemedContext
import com.pelrotia.databinding.WindowControllerBinding
import com.pelrotia.databinding.WindowMirrorBinding
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import com.pelrotia.engine.util.Instances
import com.pelrotia.runMain
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter
import com.pelrotia.ui.aa.ProjectionInputMode
import com.pelrotia.ui.aa.ProjectionInputUpdate
import com.pelrotia.ui.aa.dispatchProjectionInput
import com.pelrotia.ui.aa.launchHomeApp
import com.pelrotia.ui.aa.moveTaskId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.hypot

/**
 * The phone-side windows of a projection, installed by MirrorService: the controller (a pill that
 * opens a sheet with view / push to car / exit, and the keep-alive countdown) and the mirror panel
 * that shows the projection display on the phone with back, home and recents buttons.
 * [onDestroyed] runs once the windows are gone, whoever closed them.
 */
class DisplayWindow(
    val mContext: Context,
    val displayAdapter: AaVirtualDisplayAdapter,
    private val onDestroyed: () -> Unit = {},
) {

    /** Recents-button taps not yet committed; [TapCountFlush] reads it from the button's tag. */
    internal data class PendingRecentsTap(val count: Int, val input: ProjectionInputUpdate)

    private val mWindowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val mInflater = LayoutInflater.from(ModuleThemedContext.createAppCompatContext(mContext))
    private val mInteractiveMonitor = InteractiveMonitor(mContext, displayAdapter)
    private var mController: WindowControllerBinding? = null
    private var mMirror: WindowMirrorBinding? = null

    /** The pending keep-alive teardown; null when none is running. */
    var mDestroyJob: Job? = null

    /** Raw x, raw y, window x, window y at the pill's touch-down; null when no touch is going on. */
    private var mDragFrom: IntArray? = null
    private var mDragging = false

    fun show() {
        val b = WindowControllerBinding.inflate(mInflater)
        mController = b
        b.pill.setOnClickListener { expandSheet() }
        b.pill.setOnTouchListener { v, e -> onPillTouch(v, e) }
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
        restController()
    }

    /** Dragging the pill moves the controller; on release it rests where [ControllerRestPolicy] says. */
    private fun onPillTouch(v: View, e: MotionEvent): Boolean {
        val root = mController?.root ?: return false
        val lp = root.layoutParams as? WindowManager.LayoutParams ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> mDragFrom = intArrayOf(e.rawX.toInt(), e.rawY.toInt(), lp.x, lp.y)
            MotionEvent.ACTION_MOVE -> {
                val from = mDragFrom ?: return false
                val dx = e.rawX.toInt() - from[0]
                val dy = e.rawY.toInt() - from[1]
                if (!mDragging && hypot(dx.toFloat(), dy.toFloat()) < ViewConfiguration.get(mContext).scaledTouchSlop) return false
                mDragging = true
                v.isPressed = false
                lp.x = from[2] + dx
                lp.y = from[3] + dy
                runCatching { mWindowManager.updateViewLayout(root, lp) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mDragFrom = null
                if (!mDragging) return false
                mDragging = false
                restController()
                return true
            }
        }
        return mDragging
    }

    private fun restController() {
        val root = mController?.root ?: return
        val lp = root.layoutParams as? WindowManager.LayoutParams ?: return
        val screen = mContext.resources.displayMetrics
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        lp.x = ControllerRestPolicy.restingX(lp.x, root.measuredWidth, screen.widthPixels, (REST_MARGIN_DP * screen.density).toInt())
        lp.y = ControllerRestPolicy.restingY(lp.y, root.measuredHeight, screen.heightPixels)
        runCatching { mWindowManager.updateViewLayout(root, lp) }
    }

    private fun expandSheet() {
        val b = mController ?: return
        b.pill.visibility = View.GONE
        b.sheet.visibility = View.VISIBLE
    }

    /**
     * Counts down [seconds] on the controller (restored first if it is off screen), locks it to
     * exit alone, then tears the windows down. [sessionReusable] (null: unreadable) is asked each
     * second; a session that may not be reused, such as after a mirror-switch change, ends the
     * keep-alive at once; [cancelKeepAlive] ends it and unlocks the controller.
     */
    fun startKeepAlive(seconds: Int, sessionReusable: () -> Boolean?) {
        val b = mController
        var surface = KeepAlivePolicy.decideCountdownSurface(b != null, b?.root?.isShown == true)
        if (surface == KeepAlivePolicy.CountdownSurface.RESTORE_CONTROLLER_THEN_COUNTDOWN) {
            runCatching { mWindowManager.addView(b!!.root, b.root.layoutParams) }
            surface = KeepAlivePolicy.decideCountdownSurface(true, b!!.root.isShown, restoreAttempted = true)
        }
        if (b == null || surface == KeepAlivePolicy.CountdownSurface.TEAR_DOWN_NOW) return finishDestroy()
        mDestroyJob?.cancel()
        hideMirror()
        collapseToPill()
        b.countdown.visibility = View.VISIBLE
        b.countdown.start(seconds * 1000L)
        log(TAG, "keep-alive: ${seconds}s countdown on the controller")
        setLocked(b, true)
        log(TAG, "keep-alive: controller locked to exit")
        mDestroyJob = runMain {
            repeat(seconds) {
                when (KeepAlivePolicy.decideRecheck(withContext(Dispatchers.IO) { sessionReusable() })) {
                    KeepAlivePolicy.Recheck.TEAR_DOWN -> return@runMain MirrorSwitchTeardown(this@DisplayWindow).run()
                    KeepAlivePolicy.Recheck.WARN_UNREADABLE -> logw(TAG, "keep-alive: session state unreadable; counting on")
                    KeepAlivePolicy.Recheck.CONTINUE -> Unit
                }
                delay(1000L)
            }
            log(TAG, "keep-alive of ${seconds}s ran out -> tearing down")
            finishDestroy()
        }
    }

    fun cancelKeepAlive() {
        mDestroyJob?.cancel()
        mDestroyJob = null
        mController?.let { setLocked(it, false) }
        mController?.countdown?.apply { cancel(); visibility = View.GONE }
    }

    /** While AA is away the controller only offers exit: view and push to car need the projection. */
    private fun setLocked(b: WindowControllerBinding, locked: Boolean) {
        for (row in listOf(b.rowView, b.rowPush)) {
            row.isEnabled = !locked
            row.alpha = if (locked) 0.4f else 1f
        }
    }

    /** Removes both windows and takes the projection display down with them. */
    fun finishDestroy() {
        mDestroyJob?.cancel()
        mDestroyJob = null
        hideMirror()
        mController?.let { b -> runCatching { mWindowManager.removeViewImmediate(b.root) } }
        mController = null
        mInteractiveMonitor.release()
        displayAdapter.destroy()
        log(TAG, "windows removed")
        onDestroyed()
    }

    private fun toggleMirror() {
        if (mMirror != null) hideMirror() else showMirror()
    }

    private fun showMirror() {
        val b = WindowMirrorBinding.inflate(mInflater)
        mMirror = b
        b.svMirror.holder.addCallback(MirrorSurfaceCallback(b, this))
        b.tvVirtualDisplayInfo.text = "display ${displayAdapter.mDisplayId}"
        scaleMirrorPanel(b)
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

    /** Sizes the panel's view of the projection display to fit the phone beside the panel's own controls. */
    private fun scaleMirrorPanel(b: WindowMirrorBinding) {
        val screen = mContext.resources.displayMetrics
        b.root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val chrome = b.rlLayout.measuredHeight - b.svMirror.measuredHeight
        val width = screen.widthPixels - b.rlLayout.paddingLeft - b.rlLayout.paddingRight
        val scale = MirrorPanelScale.fitPhone(displayAdapter.mWidth, displayAdapter.mHeight, width, screen.heightPixels, chrome)
        b.svMirror.layoutParams.width = (displayAdapter.mWidth * scale).toInt()
        b.svMirror.layoutParams.height = (displayAdapter.mHeight * scale).toInt()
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
            Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(Display.DEFAULT_DISPLAY).firstOrNull {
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
        const val REST_MARGIN_DP = 8
    }
}
