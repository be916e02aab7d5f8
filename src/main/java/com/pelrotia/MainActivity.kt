package com.pelrotia

import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pelrotia.config.ConfigRestore
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.HealthCheckRounds
import com.pelrotia.deploy.LauncherProvisioner
import com.pelrotia.telemetry.TelemetryBootstrap
import com.pelrotia.ui.theme.KmTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Re-provisions the launcher when the default network changes while the activity is started.
class MainActivity : AppCompatActivity() {
    // Default network captured in onStart; the first onAvailable for that same network is skipped.
    @Volatile private var networkUpAtRegistration: Network? = null

    private val launcherNetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Registering the default-network callback delivers onAvailable for the current
            // default network; matching it against the network captured in onStart skips that
            // replay.
            override fun onAvailable(network: Network) {
                // The replay of the network captured at registration is consumed as the cookie; a
                // different network is a genuine transition.
                val isInitialReplayOrBlip = network == networkUpAtRegistration
                // Cleared on the first callback whatever it matched, so at most one callback is
                // skipped per registration.
                networkUpAtRegistration = null
                if (isInitialReplayOrBlip) return
                // Wait until health checks are idle, then re-provision the launcher.
                lifecycleScope.launch(Dispatchers.IO) {
                    HealthCheckRounds.awaitIdle()
                    LauncherProvisioner.ensure(applicationContext, "network", allowRelaunch = true)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A missing intent or extra means false.
        val reopenMirrorDetail = intent?.getBooleanExtra("com.pelrotia.extra.REOPEN_MIRROR_DETAIL", false) == true
        // Fire-and-forget: restore the shared config store.
        lifecycleScope.launch(Dispatchers.IO) { ConfigRestore.maybeRestore(applicationContext) }
        TelemetryBootstrap.start(applicationContext)
        setContent {
            KmTheme {
                AppRoot(reopenMirrorDetail)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Guarded - never crash the host on a platform/availability quirk.
        // Capture the current default network so its replayed onAvailable can be skipped.
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            // A null activeNetwork matches no network, so the first onAvailable then
            // re-provisions.
            networkUpAtRegistration = cm.activeNetwork
            cm.registerDefaultNetworkCallback(launcherNetworkCallback)
        } catch (t: Throwable) {
            KmLog.w("KM_LauncherProvision", "network callback unavailable; retries wait for the next foreground", t)
        }
    }

    override fun onStop() {
        // Unregister the network callback before stopping.
        runCatching {
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(launcherNetworkCallback)
        }
        super.onStop()
    }
}
