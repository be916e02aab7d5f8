package com.pelrotia.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.pelrotia.app
import com.pelrotia.isSystemEnv

/** Toasts from the engine: in system_server through its system context, else through the App. */
object TipUtil {
    private const val TAG = "KM_TipUtil"

    /** Shows [msg] as is, on the main thread. */
    fun showToastRaw(msg: String) {
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val ctx: Context = if (isSystemEnv) MirrorService.systemContext else app
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            }.onFailure { logw(TAG, "toast failed: $msg", it) }
        }
    }
}
