/*
 * Attaches and detaches mirror surfaces for the adapter's display. addMirror builds an empty
 * SurfaceControl and asks the window manager to mirror mDisplayId into it. Under mMirrorLock it
 * then shows the surface, reparents it under the caller's surface and stores it in
 * mSurfaceControls, keyed by that parent. removeMirror takes the entry out under the same lock,
 * removes it in a transaction and releases it. Every failure path in addMirror releases the new
 * SurfaceControl, so it is never left unowned.
 */
package com.pelrotia.ui.aa

import android.view.SurfaceControl
import com.github.kyuubiran.ezxhelper.utils.ArgTypes
import com.github.kyuubiran.ezxhelper.utils.Args
import com.github.kyuubiran.ezxhelper.utils.invokeMethod
import com.github.kyuubiran.ezxhelper.utils.newInstance
import com.pelrotia.engine.log
import com.pelrotia.engine.loge
import com.pelrotia.engine.logw
import com.pelrotia.engine.util.Instances

/**
 * SurfaceControl mirror helpers for [AaVirtualDisplayAdapter].
 */

internal fun AaVirtualDisplayAdapter.addMirror(surfaceControl: SurfaceControl) {
    // The SurfaceControl is made through its no-argument constructor, called reflectively; it is
    // empty until mirrorDisplay fills it.
    val sc = SurfaceControl::class.java.newInstance(Args(arrayOf()), ArgTypes(arrayOf())) as SurfaceControl
    try {
        // mirrorDisplay (IWindowManager) returns false without attaching the mirror.
        // Warn and release the SurfaceControl instead of tracking a surface that was
        // never attached.
        if (!Instances.iWindowManager.mirrorDisplay(mDisplayId, sc)) {
            sc.release()
            logw("KM_AaVirtualDisplayAdapter", "addMirror: mirrorDisplay($mDisplayId) returned false — mirror surface not attached (projection may be blank)")
            return
        }
    } catch (t: Throwable) {
        loge("KM_AaVirtualDisplayAdapter", "addMirror failed (mirrorDisplay threw)", t)
        sc.release()
        return
    }
    // A true result alone is not enough: an invalid sc is released here and is never shown or
    // stored.
    if (!sc.isValid) {
        sc.release()
        logw("KM_AaVirtualDisplayAdapter", "addMirror: SurfaceControl invalid after mirrorDisplay($mDisplayId) — skip")
        return
    }
    synchronized(mMirrorLock) {
        try {
            val transaction = mTransaction
            // Transaction.show is called reflectively.
            transaction.invokeMethod("show", Args(arrayOf(sc)), ArgTypes(arrayOf(SurfaceControl::class.java)))
            transaction.reparent(sc, surfaceControl).apply()
        } catch (t: Throwable) {
            loge("KM_AaVirtualDisplayAdapter", "addMirror show/reparent failed", t)
            sc.release()
            return
        }
        // put returns the mirror already stored for this parent surface, if there is one;
        // releasing it keeps one mirror per parent, so a repeated addMirror replaces the old
        // mirror rather than leaking it.
        mSurfaceControls.put(surfaceControl, sc)?.release()
    }
    if (mMirrorFirstFire) {
        mMirrorFirstFire = false
        log("KM_AaVirtualDisplayAdapter", "addMirror FIRED — mirror surface attached to display $mDisplayId")
    }
}

internal fun AaVirtualDisplayAdapter.removeMirror(surfaceControl: SurfaceControl) {
    synchronized(mMirrorLock) {
        // An unknown parent surface is a no-op; for a known one, the remove transaction is applied
        // before sc is released.
        mSurfaceControls.remove(surfaceControl)?.let { sc ->
            val transaction = mTransaction
            // Transaction.remove is called reflectively.
            transaction.invokeMethod("remove", Args(arrayOf(sc)), ArgTypes(arrayOf(SurfaceControl::class.java)))
            transaction.apply()
            sc.release()
        }
    }
}
