package com.pelrotia.telemetry

import android.content.Context

/** Product telemetry in the `:projection` process: installs the runtime there, then runs [onReady]. */
object ProjectionTelemetryBootstrap {
    fun start(ctx: Context, onReady: () -> Unit) {
        Telemetry.install(ctx, "projection")
        onReady()
    }
}
