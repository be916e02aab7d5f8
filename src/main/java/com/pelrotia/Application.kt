package com.pelrotia

import android.content.Context
import com.pelrotia.config.BasicModePersistence
import com.pelrotia.config.ConfigStore
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.InjectPath
import com.pelrotia.license.ProductModeReader
import com.pelrotia.telemetry.Telemetry
import com.pelrotia.telemetry.firebaseAllowedProcess
import com.pelrotia.util.CrashHandler
import com.topjohnwu.superuser.Shell

/**
 * Assigned in the init block, before attachBaseContext and onCreate, so any later code in any
 * process can read app; reading it before construction throws.
 */
lateinit var app: Application

class Application : android.app.Application() {
    init {
        app = this
        // A failure configuring the root shell builder must not abort app construction; shells
        // created afterwards use this default builder.
        runCatching {
            Shell.enableVerboseLogging = false
            Shell.setDefaultBuilder(Shell.Builder.create().setFlags(Shell.FLAG_MOUNT_MASTER).setTimeout(30))
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Stamp every process so later log lines can be matched to this build.
        val procName = getProcessName()
        KmLog.i("KM_Build", "${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE}) ${BuildConfig.BUILD_TYPE} proc=$procName - later lines FROM THIS PROCESS come from this build")
        // Main process only: install the crash handler, publish the inject path and sync the Basic mode state.
        val isMain = procName == packageName
        if (isMain) {
            CrashHandler.install(this)
            InjectPath.publish(this)
            val basicMode = ProductModeReader.fromContext(this)
            BasicModePersistence.apply(this, basicMode)
        }
        // Telemetry has its own process gate, while ConfigStore.init runs in every process.
        if (firebaseAllowedProcess(procName, packageName)) Telemetry.init(this)
        ConfigStore.init(this)
    }
}
