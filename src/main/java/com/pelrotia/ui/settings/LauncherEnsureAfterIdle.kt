package com.pelrotia.ui.settings

import android.content.Context
import com.pelrotia.deploy.HealthCheckRounds
import com.pelrotia.deploy.LauncherProvisioner

/** Run [LauncherProvisioner.ensure] only once health check rounds are idle. */
internal object LauncherEnsureAfterIdle {
    suspend fun run(context: Context) {
        // Suspends until health check rounds are idle, before provisioning starts.
        HealthCheckRounds.awaitIdle()
        LauncherProvisioner.ensure(context, "settings")
    }
}
