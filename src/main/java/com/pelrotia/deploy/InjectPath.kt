package com.pelrotia.deploy

import android.app.Application
import com.pelrotia.coreapi.KmLog

/**
 * Tells the native loader which APK to load: writes this APK's path and fingerprint into the
 * deployed module's `inject_path` file. Best-effort and off the main thread; without root or
 * without a deployed module nothing is written.
 */
object InjectPath {
    private const val TAG = "KM_InjectPath"
    private const val FILE = "inject_path"

    fun publish(app: Application) {
        val path = app.packageCodePath
        val fingerprint = runCatching {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            "${info.longVersionCode}-${info.lastUpdateTime}"
        }.getOrDefault("")
        Thread({
            runCatching {
                if (!Su.hasRoot()) {
                    KmLog.i(TAG, "no root; inject path not published")
                    return@runCatching
                }
                val dir = ModuleStatus.moduleDir
                val r = Su.exec("[ -d \"$dir\" ] && printf '%s\\n%s\\n' '$path' '$fingerprint' > \"$dir/$FILE\"")
                KmLog.i(TAG, "inject path published=${r.isSuccess} path=$path fp=$fingerprint")
            }.onFailure { KmLog.w(TAG, "publish failed", it) }
        }, "km-inject-path").apply { isDaemon = true }.start()
    }
}
