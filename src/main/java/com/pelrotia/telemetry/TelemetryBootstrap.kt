package com.pelrotia.telemetry

import android.content.Context
import com.pelrotia.telemetry.contract.ProductEvent
import com.pelrotia.telemetry.contract.ProductTelemetry
import java.util.concurrent.atomic.AtomicBoolean

/** App-side start of product telemetry: the runtime, then one `app_session_started` per process. */
object TelemetryBootstrap {
    private val started = AtomicBoolean(false)

    fun start(ctx: Context) {
        if (!started.compareAndSet(false, true)) return
        Telemetry.install(ctx, "app")
        ProductTelemetry.tryRecord(ProductEvent.AppSessionStarted)
    }
}
