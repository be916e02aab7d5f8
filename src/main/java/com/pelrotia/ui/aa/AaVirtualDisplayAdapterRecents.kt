/*
 * Adds a recent-tasks overlay to AaVirtualDisplayAdapter. Show, toggle and hide all run on the
 * main thread, and only while the input session captured when they were triggered is still
 * current. Showing sets mRecentsShowing at once; a background thread then captures a preview and
 * loads the task list, and the result is applied on the main thread only if mRecentsEpoch has not
 * changed. Every show or hide bumps that epoch, which voids pending loads and fade-out end actions
 * from earlier rounds. Hiding fades the overlay and leaves it added to the window manager but
 * non-interactive, and reopening reuses the same inflated binding.
 */
package com.pelrotia.ui.aa

import android.content.Intent
import android.graphics.PixelFormat
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrotia.coreapi.ui.ModuleThemedContext
import com.pelrotia.databinding.RecentsOverlayBinding
import com.pelrotia.engine.log
import com.pelrotia.runMain

/**
 * The session check runs inside runMain, so a session that ends before the main thread gets to it
 * makes the request a no-op.
 */
internal fun AaVirtualDisplayAdapter.showRecents(capturedInput: ProjectionInputUpdate) {
    runMain {
        mProjectionInputCoordinator.runIfSameSession(capturedInput.snapshot) {
            showRecentsMain(capturedInput)
        }
    }
}

internal fun AaVirtualDisplayAdapter.toggleRecents(capturedInput: ProjectionInputUpdate) {
    runMain {
        mProjectionInputCoordinator.runIfSameSession(capturedInput.snapshot) {
            // When closing through a toggle, projected content is told it is ready for focus if
            // the session asked for initial focus, so focus has somewhere to go once the cards
            // disappear.
            if (mRecentsShowing) {
                hideRecentsMain()
                if (capturedInput.snapshot.requestInitialFocus) {
                    broadcastContentReadyForFocus(capturedInput.snapshot)
                }
            } else {
                showRecentsMain(capturedInput)
            }
        }
    }
}

private fun AaVirtualDisplayAdapter.showRecentsMain(capturedInput: ProjectionInputUpdate) {
    // mRecentsShowing is not set when there is no valid display, so a later request can still
    // succeed.
    if (mDisplayId == Display.INVALID_DISPLAY) return
    val inputMode = capturedInput.snapshot.mode
    // A repeated show while already showing returns before the epoch bump, so the load already in
    // flight stays valid.
    if (mRecentsShowing) return
    mRecentsShowing = true
    mRecentsInputMode = inputMode
    if (!inputMode.requestInitialFocus) mRecentsAdapter.clearCardFocus()
    // The open broadcast goes out before any task data exists, so the host hears about the state
    // immediately.
    broadcastRecentsOpen(true, inputMode.requestInitialFocus)
    // epoch+1 让所有还没跑完的淡出收尾全部作废。
    mRecentsEpoch++
    val epoch = mRecentsEpoch
    // 正处于淡出之间：取消它，闪回。
    mRecentsBinding?.root?.takeIf { it.isAttachedToWindow }?.let { v ->
        v.animate().cancel()
        // While the view is mid-fade, this restores it instantly instead of waiting for the
        // reload, and the epoch bump above keeps the cancelled fade's end action from later
        // disabling touches.
        v.alpha = 1f
        setRecentsInteractive(v, interactive = true)
    }
    // 截图与加载任务列表放后台线程，展示再切回主线程。
    Thread { loadRecentsAndShow(epoch, capturedInput, inputMode) }
        .apply {
            name = "KmDisplay-recents-load"
            isDaemon = true
            start()
        }
}

/** 通知投屏端最近任务窗口的开关状态。 */
private fun AaVirtualDisplayAdapter.broadcastRecentsOpen(
    open: Boolean,
    requestInitialFocus: Boolean,
) {
    try {
        mDisplayWindowContext.sendBroadcast(
            Intent("com.pelrotia.action.PROJECTION_UI_STATE")
                .setPackage("com.google.android.projection.gearhead")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("recents_open", open)
                .putExtra("request_initial_focus", requestInitialFocus)
        )
    } catch (t: Throwable) {
        // Broadcast failures are only logged, so the overlay's own show or hide still goes ahead.
        log("KM_AaVirtualDisplayAdapter", "broadcastRecentsOpen($open) failed", t)
    }
}

/**
 * 淡出隐藏，并把可交互在动画结束后收口。
 */
fun AaVirtualDisplayAdapter.hideRecents() {
    // The session is read at call time, so the hide is dropped if another session starts before
    // the main thread runs it.
    hideRecents(mProjectionInputCoordinator.current())
}

/** 只在输入会话仍是触发时的那轮时才生效。 */
internal fun AaVirtualDisplayAdapter.hideRecents(expectedSession: ProjectionInputSnapshot) {
    runMain {
        mProjectionInputCoordinator.runIfSameSession(expectedSession) {
            hideRecentsMain()
        }
    }
}

internal fun AaVirtualDisplayAdapter.hideRecentsAfterStateUpdate(
    expectedSession: ProjectionInputSnapshot,
    afterStateUpdate: () -> Unit,
) {
    runMain {
        mProjectionInputCoordinator.runIfSameSession(expectedSession) {
            hideRecentsMain()
            // The callback runs only when the session matches, and only after the showing flag and
            // input mode have been reset.
            afterStateUpdate()
        }
    }
}

private fun AaVirtualDisplayAdapter.hideRecentsMain() {
    if (!mRecentsShowing) return
    mRecentsShowing = false
    // The input mode is reset even if the overlay was never inflated.
    mRecentsInputMode = ProjectionInputMode.TOUCH
    // 在动画起跑前就清卡片焦点。
    mRecentsAdapter.clearCardFocus()
    broadcastRecentsOpen(false, false)
    // 发出这轮隐藏自己的序号，使更早一轮的收尾回调失效。
    mRecentsEpoch++
    val epoch = mRecentsEpoch
    // If nothing was ever inflated there is nothing to fade, but the state reset, broadcast and
    // epoch bump above still apply.
    val root = mRecentsBinding?.root ?: return
    root.animate().cancel()
    root.animate()
        .alpha(0f)
        .setDuration(160)
        .withEndAction { setRecentsInteractiveIfEpoch(epoch, root) }
        .start()
}

/**
 * This becomes true as soon as a show is requested, before the task list has loaded or the overlay
 * is visible.
 */
val AaVirtualDisplayAdapter.isRecentsShowing: Boolean
    get() = mRecentsShowing

internal fun AaVirtualDisplayAdapter.recentsLayoutParams(): WindowManager.LayoutParams {
    // The flags start at 0, so a newly added overlay is focusable and touchable straight away.
    val lp = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        0,
        PixelFormat.TRANSLUCENT,
    )
    lp.gravity = Gravity.TOP or Gravity.START
    // 通过反射给 privateFlags 置位，把覆盖层标记为可信覆盖层；失败不影响显示。
    try {
        val f = WindowManager.LayoutParams::class.java.getField("privateFlags")
        f.setInt(lp, f.getInt(lp) or 0x20000000)
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "mark recents overlay as trusted overlay failed (non-fatal)", t)
    }
    return lp
}

/** 可交互时清掉 FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE，否则置上。 */
fun recentsWindowFlags(base: Int, interactive: Boolean): Int =
    if (interactive) base and 0x18.inv() else base or 0x18

internal fun AaVirtualDisplayAdapter.setRecentsInteractive(root: View, interactive: Boolean) {
    val lp = root.layoutParams as? WindowManager.LayoutParams ?: return
    // Example: with flags 0x19, interactive gives 0x01 and non-interactive gives 0x19 unchanged,
    // so no layout update is issued.
    val f = recentsWindowFlags(lp.flags, interactive)
    if (f != lp.flags) {
        lp.flags = f
        // An update failure is ignored, which can leave the flags on lp differing from what the
        // window actually has.
        try { mDisplayWindowManager.updateViewLayout(root, lp) } catch (_: Throwable) {}
    }
}

private fun AaVirtualDisplayAdapter.shouldShowRecents(): Boolean =
    mRecentsShowing && mDisplayId != Display.INVALID_DISPLAY

/**
 * A later show or hide has bumped the epoch, so this fade's end must not change interactivity.
 */
private fun AaVirtualDisplayAdapter.setRecentsInteractiveIfEpoch(epoch: Int, root: View) {
    if (epoch != mRecentsEpoch) return
    setRecentsInteractive(root, interactive = false)
}

private fun AaVirtualDisplayAdapter.loadRecentsAndShow(
    epoch: Int,
    capturedInput: ProjectionInputUpdate,
    inputMode: ProjectionInputMode,
) {
    // 进来本身就在后台线程。
    // 先截当前投屏任务的预览；截图期间任务已切换则丢弃。
    val taskId = currentProjectionTaskId()
    if (taskId != null) {
        val bitmap = mRecentPreviewCache.captureBlocking(mDisplayId)
        // The preview is cached only if the same task is still in front after the blocking
        // capture; otherwise it would be stored under the wrong task.
        if (bitmap != null && taskId == currentProjectionTaskId()) {
            mRecentPreviewCache.put(taskId, bitmap)
        }
    }
    val items = try {
        RecentTaskLoader.load(mDisplayId, mHomeApp, mRecentPreviewCache::get)
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "showRecents load failed", t)
        // A failed load still goes on to show the overlay, just with no cards.
        emptyList()
    }
    runMain {
        mProjectionInputCoordinator.runIfSameSession(capturedInput.snapshot) {
            showRecentsIfCurrent(epoch, capturedInput, items, inputMode)
        }
    }
}

private fun AaVirtualDisplayAdapter.showRecentsIfCurrent(
    epoch: Int,
    capturedInput: ProjectionInputUpdate,
    items: List<RecentTaskInfo>,
    inputMode: ProjectionInputMode,
) {
    // This drops results from superseded loads and from shows that were hidden or lost their
    // display while loading.
    if (epoch != mRecentsEpoch || !shouldShowRecents()) return
    // The binding and its listeners are created once and kept, so later opens only refresh the
    // items.
    val b = mRecentsBinding ?: RecentsOverlayBinding.inflate(
        LayoutInflater.from(ModuleThemedContext.createAppCompatContext(mDisplayWindowContext))
    ).also {
        mRecentsBinding = it
        it.rvRecentTask.layoutManager = LinearLayoutManager(it.root.context, RecyclerView.HORIZONTAL, false)
        it.rvRecentTask.adapter = mRecentsAdapter
        mRecentsAdapter.attach(it.rvRecentTask)
        // 点背景关闭最近任务。
        it.root.setOnClickListener { touchedView ->
            dispatchProjectionInput(
                if (touchedView.isInTouchMode) ProjectionInputMode.TOUCH else ProjectionInputMode.NAVIGATION,
            ) { adapter, update ->
                adapter.hideRecents(update.snapshot)
            }
        }
        // Back / Escape 关闭只拦 ACTION_UP。
        it.root.addOnUnhandledKeyEventListener { _, event ->
            when {
                // Any key other than Back or Escape, or any action other than ACTION_UP, returns
                // false, so the event is left unhandled for others.
                event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE ||
                    event.action != KeyEvent.ACTION_UP -> false
                else -> { hideRecents(); true }
            }
        }
    }
    // 以第一个有快照的任务决定底图比例；都没快照退 9:16
    val previewRatio = items.firstNotNullOfOrNull { it.snapshot }?.let { "${it.width}:${it.height}" } ?: "9:16"
    // Example: if the first snapshot is 1080×1920, the ratio passed is "1080:1920".
    mRecentsAdapter.setItems(items, previewRatio)
    log("KM_AaVirtualDisplayAdapter", "recents shown on display $mDisplayId: ${items.size} task(s)")
    try {
        if (b.root.isAttachedToWindow) {
            // 淡出收尾在动画上；重开必须在这里止住它，不能把窗口从 Window 里拔掉。
            b.root.animate().cancel()
            b.root.alpha = 1f
            setRecentsInteractive(b.root, interactive = true)
        } else {
            b.root.alpha = 1f
            // Alpha is reset first because a view hidden earlier keeps alpha 0.
            mDisplayWindowManager.addView(b.root, recentsLayoutParams())
        }
    } catch (t: Throwable) {
        // The focus notification below still runs even when adding the view failed.
        log("KM_AaVirtualDisplayAdapter", "showRecents addView failed", t)
    }
    val root = b.root
    fun requestInitialFocusIfReactivated() {
        if (inputMode.requestInitialFocus)
            broadcastContentReadyForFocus(capturedInput.snapshot)
    }
    // 布局完成后再通知内容就绪。
    if (!root.isLaidOut || root.isLayoutRequested) root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, bb: Int, ol: Int, ot: Int, or2: Int, ob: Int) {
            v.removeOnLayoutChangeListener(this)
            requestInitialFocusIfReactivated()
        }
    }) else requestInitialFocusIfReactivated()
}
