package com.pelrotia.telemetry

import android.content.Context
import com.pelrotia.BuildConfig
import com.pelrotia.coreapi.KmLog
import com.pelrotia.telemetry.runtime.RuntimeConfig
import com.pelrotia.telemetry.runtime.TelemetryRuntime

/**
 * Analytics front (`event` / `setUserProp`) and the install point of the product telemetry
 * runtime. Analytics events go to the log (no Firebase in this build).
 */
object Telemetry {
    private const val TAG = "KM_Telemetry"

    /**
     * Base URL of the telemetry collector; the system property `pelrotia.telemetry.url` sets it.
     * Blank = not configured: the product telemetry stays a NoOp.
     */
    val COLLECTOR_BASE_URL: String
        get() = System.getProperty("pelrotia.telemetry.url", "")

    /** `X-Product-Key` sent to the collector; the system property `pelrotia.telemetry.key` sets it. */
    val PRODUCT_KEY: String
        get() = System.getProperty("pelrotia.telemetry.key", "")

    @Volatile
    private var ready = false

    fun init(ctx: Context) {
        ready = true
        install(ctx, "app")
    }

    /** Installs the product telemetry runtime for [processRole]; once per process, no-op when unconfigured. */
    internal fun install(ctx: Context, processRole: String) {
        val base = COLLECTOR_BASE_URL.trim().trimEnd('/')
        if (base.isEmpty()) {
            KmLog.i(TAG, "telemetry collector not configured; product telemetry stays off")
            return
        }
        TelemetryRuntime.install(
            ctx,
            RuntimeConfig(
                endpointUrl = "$base/v1/events",
                productKey = PRODUCT_KEY,
                appVersionName = BuildConfig.VERSION_NAME,
                appVersionCode = BuildConfig.VERSION_CODE.toLong(),
                processRole = processRole,
                enforceStrictMode = BuildConfig.DEBUG,
            ),
        )
    }

    fun event(name: String, params: Map<String, Any>) {
        if (!ready) return
        KmLog.i(TAG, "event $name $params")
    }

    fun setUserProp(key: String, value: String) {
        if (!ready) return
        KmLog.i(TAG, "user property $key=$value")
    }
}

/** Analytics runs in the main process only; the other processes of the package skip it. */
fun firebaseAllowedProcess(processName: String?, packageName: String): Boolean = processName == packageName
