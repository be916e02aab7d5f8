@file:JvmName("AuthActivityResultKt")

package com.pelrotia.license

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pelrotia.coreapi.KmLog
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Launches [intent] from this context, which must be a [ComponentActivity], through a one-off
 * Activity Result registration and suspends until the result arrives. Returns null if the context
 * is not a ComponentActivity or no activity can handle [intent] (ActivityNotFoundException).
 *
 * Each call registers under a unique key and unregisters on the first result, on cancellation,
 * or when the launch fails.
 */
suspend fun Context.awaitAuthActivityResult(intent: Intent, tag: String): ActivityResult? {
    val host = this as? ComponentActivity
    if (host == null) {
        KmLog.w(tag, "auth flow needs a ComponentActivity host, got ${javaClass.simpleName}")
        return null
    }
    return suspendCancellableCoroutine { cont ->
        val launcherRef = AtomicReference<ActivityResultLauncher<Intent>?>(null)
        // A time-based key keeps concurrent calls from sharing one registration.
        val key = "km_auth_${System.nanoTime()}"
        // Registering on the registry directly, not through the lifecycle-bound API, allows a call
        // at any time but must be unregistered by hand.
        val launcher = host.activityResultRegistry.register(
            key,
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            releaseAuthActivityResultLauncher(launcherRef)
            // Skips resuming a continuation that was already cancelled.
            if (cont.isActive) cont.resume(result)
        }
        // Set before launch so the result, cancellation and failure paths all find the launcher to
        // release.
        launcherRef.set(launcher)
        cont.invokeOnCancellation { releaseAuthActivityResultLauncher(launcherRef) }
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            KmLog.w(tag, "auth intent target missing: ${e.message}")
            releaseAuthActivityResultLauncher(launcherRef)
            // The launch failed, so no result callback will come; resume here or the caller waits
            // forever.
            if (cont.isActive) cont.resume(null)
        }
    }
}

/** Unregister the one-shot launcher exactly once across the result / cancellation / failure paths. */
private fun releaseAuthActivityResultLauncher(ref: AtomicReference<ActivityResultLauncher<Intent>?>) {
    // getAndSet(null) hands the launcher to exactly one caller; later calls get null and do
    // nothing.
    ref.getAndSet(null)?.unregister()
}
