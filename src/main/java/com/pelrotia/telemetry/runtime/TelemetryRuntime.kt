package com.pelrotia.telemetry.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelrotia.telemetry.contract.ProductTelemetry
import com.pelrotia.telemetry.contract.TelemetryContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Real-runtime assembly entry. Call [install] once; with this called, the
 * [com.pelrotia.telemetry.contract.ProductTelemetry] path records real events that are
 * delivered to the configured endpoint; without it the contract stays a NoOp.
 */
object TelemetryRuntime {
    /** Guards against a second install. */
    private val installed = AtomicBoolean(false)

    fun install(context: Context, config: RuntimeConfig) {
        // The flag flips before any setup runs, so a failed install still counts as installed and
        // later calls return without retrying.
        if (!installed.compareAndSet(false, true)) return
        try {
            val appCtx = context.applicationContext
            val queue = BoundedQueue()
            val transport = OkHttpTransport(config.endpointUrl, config.productKey)
            // This runs once, in prepare() on the worker thread, so the boot-count lookup stays
            // off the caller's thread and both ids are minted once per process.
            val envProvider = {
                RuntimeEnv(
                    appVersionName = config.appVersionName,
                    appVersionCode = config.appVersionCode,
                    processRole = config.processRole,
                    processInstanceId = newTelemetryUuid(),
                    appSessionId = newTelemetryUuid(),
                    bootSessionId = readBootCount(appCtx),
                )
            }
            val worker = UploadWorker(
                queue = queue,
                envProvider = envProvider,
                fpReader = { TelemetryContext.deviceFp },
                transport = transport,
                clocks = AndroidClocks,
                onFatal = { ProductTelemetry.resetToNoOp() },
                prologue = { threadPrologue(config.enforceStrictMode) },
                // StrictMode: allow disk reads for the transport call on the worker thread only
                // (its policy is set by the prologue), then restore the previous policy.
                transportGuard = if (config.enforceStrictMode) ::allowPlatformTlsDiskReads else null,
            )
            val emitter = RuntimeRecorder(
                queue = queue,
                clocks = AndroidClocks,
                onEnqueued = { worker.onEnqueued() },
                onFlushNow = { worker.flushNow() },
            )
            // The recorder goes live before the worker thread starts. Events queued in that gap
            // are still sent, because the worker checks queue size before it first waits.
            ProductTelemetry.install(emitter)
            val thread = Thread(worker, "km-product-telemetry")
            // As a daemon thread, the worker never keeps the process alive.
            thread.isDaemon = true
            thread.priority = Thread.MIN_PRIORITY
            thread.start()
            // The lifecycle flush hook is registered from the main Looper's queue.
            val appHandler = Handler(Looper.getMainLooper())
            // ProcessLifecycleOwner observers have to be added on the main thread. Posting the
            // hook keeps install() callable from any thread.
            appHandler.post {
                try {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(
                        LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_STOP) worker.flushNow()
                        },
                    )
                } catch (t: Throwable) {
                    // Without the hook, uploads still happen on debounce and backoff, just not at
                    // ON_STOP.
                    RtLog.w("lifecycle flush hook failed (ignored)", t)
                }
            }
            RtLog.i("product telemetry runtime installed")
        } catch (t: Throwable) {
            // Init failure → telemetry disappears quietly, the product never fails.
            RtLog.w("runtime install failed; staying NoOp", t)
        }
    }

    /** Runs [call] with thread disk reads allowed, then restores the previous thread policy. */
    private fun allowPlatformTlsDiskReads(call: () -> Transport.Reply): Transport.Reply {
        // The returned value is the thread's previous policy, which the finally block puts back
        // even if the call throws.
        val previousPolicy = StrictMode.allowThreadDiskReads()
        try {
            return call()
        } finally {
            StrictMode.setThreadPolicy(previousPolicy)
        }
    }

    /** Best-effort; null when the value cannot be read. */
    private fun readBootCount(ctx: Context): String? = try {
        // getInt throws when the setting is absent, and that case maps to null.
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT).toString()
    } catch (t: Throwable) {
        null
    }

    /**
     * Worker-thread prologue: demote to background priority and, under a strict build, enable
     * StrictMode detection of the worker thread's own disk I/O.
     */
    private fun threadPrologue(strict: Boolean) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        } catch (t: Throwable) {
            // best-effort
        }
        if (strict) {
            try {
                // With penaltyDeath, any disk read or write on the worker thread kills the
                // process. The transport call is therefore bracketed by allowPlatformTlsDiskReads.
                StrictMode.setThreadPolicy(
                    StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().penaltyDeath().build(),
                )
            } catch (t: Throwable) {
                // best-effort
            }
        }
    }

    internal fun newTelemetryUuid(): String = UUID.randomUUID().toString()

    // -- real clock seam --------------------------------------------------------------

    object AndroidClocks : Clocks {
        override fun wallMs(): Long = System.currentTimeMillis()
        // elapsedRealtime is monotonic and keeps counting through deep sleep, unlike wall time.
        override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
    }
}
