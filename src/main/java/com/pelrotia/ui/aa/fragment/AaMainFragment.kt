package com.pelrotia.ui.aa.fragment

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.pelrotia.MirrorApi
import com.pelrotia.R
import com.pelrotia.coreapi.KmLog
import com.pelrotia.engine.IVirtualDisplayCreatedListener

/**
 * The car screen's content: a TextureView the size of the car area. Once its surface exists, the
 * mirror engine creates the projection display at that size and draws into it; touches on it go to
 * the projection display.
 */
class AaMainFragment : Fragment() {
    @Volatile private var surface: Surface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_aa_main, container, false)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val display = ViewCompat.requireViewById<TextureView>(view, R.id.tvDisplay)
        display.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                val densityDpi = resources.configuration.densityDpi
                KmLog.i(TAG, "onCreateDisplay(init) ${width}x$height dpi=$densityDpi")
                val target = Surface(texture).also { surface = it }
                MirrorApi.onCreateDisplay(width, height, densityDpi, object : IVirtualDisplayCreatedListener.Stub() {
                    override fun onAvailableDisplay(displayId: Int, available: Boolean) {
                        if (!available) {
                            KmLog.w(TAG, "projection display could not be created (id=$displayId)")
                            return
                        }
                        // A surface replaced or released since the request is not handed over.
                        if (surface !== target) return
                        MirrorApi.setDisplaySurface(target)
                        KmLog.i(TAG, "projection display $displayId ready")
                    }
                })
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                releaseDisplay()
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        display.setOnTouchListener { _, event ->
            MirrorApi.touch(event)
            true
        }
    }

    override fun onDestroyView() {
        releaseDisplay()
        super.onDestroyView()
    }

    private fun releaseDisplay() {
        val current = surface ?: return
        surface = null
        runCatching { MirrorApi.onDestroyDisplay() }
            .onFailure { KmLog.w(TAG, "destroying the projection display failed", it) }
        current.release()
    }

    private companion object {
        const val TAG = "KM_AaMainFragment"
    }
}
