package com.pelrotia.ui.window

import android.view.Display
import android.view.SurfaceHolder
import com.pelrotia.databinding.WindowMirrorBinding
import com.pelrotia.engine.loge
import com.pelrotia.ui.aa.addMirror
import com.pelrotia.ui.aa.removeMirror

/**
 * The mirror panel's SurfaceHolder.Callback: attaches the panel's SurfaceControl to the
 * adapter's mirror on create and removes it on destroy.
 */
internal class MirrorSurfaceCallback(
    private val b: WindowMirrorBinding,
    private val window: DisplayWindow,
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Never attach when the panel sits on the display being mirrored: the resulting
        // layer-hierarchy cycle would make SurfaceFlinger abort.
        val panelDisplayId = b.svMirror.display?.displayId ?: Display.INVALID_DISPLAY
        if (MirrorAttachPolicy.wouldSelfMirror(panelDisplayId, window.displayAdapter.mDisplayId)) {
            loge("KM_DisplayWindow", "addMirror refused: the phone mirror panel landed on display " +
                "$panelDisplayId, which is the very display being mirrored — attaching would make " +
                "SurfaceFlinger abort on a layer-hierarchy cycle. Panel stays blank.")
            return
        }
        // The same SurfaceControl is handed to removeMirror on destroy.
        window.displayAdapter.addMirror(b.svMirror.surfaceControl)
    }

    /**
     * Size or format changes need no action.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // This runs even when surfaceCreated refused to attach.
        window.displayAdapter.removeMirror(b.svMirror.surfaceControl)
    }
}
