package com.pelrotia.engine.hook

import android.app.Activity
import android.app.Application
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pelrotia.coreapi.ControlBroadcastAuth
import com.pelrotia.coreapi.version.PaidFeatureAccess
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import com.pelrotia.engine.hook.aa.CarProjectionStateHook
import com.pelrotia.license.ProductShape
import com.pelrotia.license.ProjectionSessionProvider
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps the process-local [PaidFeatureAccess] gate and the [ControlBroadcastAuth] session token
 * in sync with the session state served by [ProjectionSessionProvider].
 *
 * In the :car process, the car projection request/release observed at UiModeManager begins and
 * ends sessions. Fail-closed throughout: provider unavailable / call error / empty state ⇒
 * paid features denied.
 */
object ProjectionSessionLifecycle {
    private const val TAG = "KM_ProjectionSession"

    private val installed = AtomicBoolean(false)

    /**
     * Installs the session observer for this process. A second call in the same process is a
     * no-op.
     */
    fun install(app: Application, lpparam: XC_LoadPackage.LoadPackageParam) {
        // compareAndSet lets only the first caller proceed, even when two threads race; later
        // calls return before touching the gate.
        if (!installed.compareAndSet(false, true)) return

        // A fresh process never inherits a prior process's session: start denied, then ask.
        PaidFeatureAccess.clear()
        ControlBroadcastAuth.clear() // mirrors clear(): no session, no control token
        val resolver = app.contentResolver

        // Re-read the session state whenever the provider announces a change.
        runCatching {
            resolver.registerContentObserver(
                ProjectionSessionProvider.SESSION_URI,
                false,
                object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean) {
                        // The observer's handler is on the main looper, so these refreshes run on
                        // the same thread as the posted begin and end calls.
                        refresh(resolver, "provider-change")
                    }
                },
            )
        }.onFailure {
            logw(
                TAG,
                "cannot observe ${ProjectionSessionProvider.SESSION_URI} in ${lpparam.processName} -> this process will not see session updates pushed after its own start",
                it
            )
        }

        // This runs after the observer is registered, so a change published between this read and
        // registration still triggers a refresh.
        refresh(resolver, "process-init")

        // Producer of the session boundary: the car projection request/release, observed at
        // UiModeManager inside :car and relayed to the main thread.
        if (lpparam.processName == CAR_PROCESS) {
            val uiModeHandler = Handler(Looper.getMainLooper())
            // Tracks whether this process saw a granted projection request, so a repeated
            // request on the held connection does not begin a new session.
            val heldProjection = CarProjectionHold()
            val producerMode = CarProjectionStateHook.arm(
                onRequested = {
                    if (heldProjection.onGranted()) {
                        // Posting to the main thread applies begin and end in the order they were
                        // observed, without interleaving with provider-change refreshes.
                        uiModeHandler.post { begin(resolver, "projection-requested") }
                    } else {
                        log(
                            TAG,
                            "car projection requested again while already held -> same connection, no new session",
                        )
                    }
                },
                onReleased = {
                    if (!heldProjection.onReleased()) {
                        // Released without a request this process saw: end anyway.
                        log(
                            TAG,
                            "car projection released without a request seen by this process -> ending the current session anyway",
                        )
                    }
                    uiModeHandler.post { end(resolver, "projection-released") }
                },
            )
            when (producerMode) {
                CarProjectionStateHook.Armed.BOTH ->
                    log(
                        TAG,
                        "car projection producer armed on UiModeManager.requestProjection/releaseProjection (door-agnostic early producer; authenticated attachment is recovery)",
                    )

                CarProjectionStateHook.Armed.END_ONLY ->
                    logw(
                        TAG,
                        "car projection producer armed for the release only (the requestProjection hook failed) -> sessions begin at the authenticated attachment; :car still ends them",
                    )

                CarProjectionStateHook.Armed.NONE ->
                    logw(
                        TAG,
                        "car projection producer failed to hook UiModeManager -> relying on the authenticated attachment recovery producer alone",
                    )
            }
            // Diagnostics are only installed here, so the action set exists only in the :car
            // process.
            installCarActionDiagnostics(app)
        }
    }

    /**
     * Runs only in the :car process: logs every first-seen activity entry action, capped at
     * [MAX_LOGGED_CAR_ACTIONS] distinct actions (see [decideCarActionLog]).
     */
    private fun installCarActionDiagnostics(app: Application) {
        val seen = mutableSetOf<String>()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val action = carActionLabel(activity.intent?.action)
                val decision = decideCarActionLog(seen, activity.intent?.action)
                // The label maps a null or blank action to one "(no action)" entry, so repeats of
                // either are skipped.
                if (decision == CarActionLog.SKIP) return
                seen += action
                log(
                    TAG,
                    "car entry action seen: $action" +
                        if (decision == CarActionLog.LOG_LAST) "; further actions not logged" else "",
                )
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Adopt the provider's current session state; on any failure deny everything.
     */
    private fun refresh(resolver: ContentResolver, reason: String) {
        val result = call(resolver, "get", reason)
        if (result == null) {
            PaidFeatureAccess.clear() // fail closed: deny everything
            ControlBroadcastAuth.clear()
            return
        }
        applyState(result, reason)
    }

    private fun begin(resolver: ContentResolver, reason: String) {
        // Unlike refresh, a failed or empty begin leaves the current gate unchanged instead of
        // clearing it.
        val result = call(resolver, "begin", reason) ?: return
        applyState(result, reason)
    }

    private fun end(resolver: ContentResolver, reason: String) {
        // The end targets the epoch this process holds; without one, no extras are sent.
        val epoch = PaidFeatureAccess.projectionSessionEpoch()
        // An epoch of zero or below means nothing is held here, so the end is sent with no extras.
        val extras = if (epoch > 0) Bundle().apply { putLong("epoch", epoch) } else null
        // A failed or empty end also leaves the local gate as it was.
        val result = call(resolver, "end", reason, extras) ?: return
        applyState(result, reason)
    }

    /**
     * Reports to the App that advanced hooks are missing on this build. Fire-and-forget; never
     * throws.
     */
    fun reportCoreDegraded(app: Application) {
        // The whole report, including resolver lookup, sits inside runCatching, so no exception
        // reaches the caller.
        runCatching {
            val resolver = app.contentResolver
            callProvider(resolver, "report_core_degraded", null, null)
        }.onSuccess { result ->
            log(TAG, "reported the missing advanced hooks to the App (queued a re-fork: ${result?.getBoolean("core_degraded_accepted", false) == true})")
        }.onFailure {
            logw(TAG, "could not report the missing advanced hooks to the App; the head unit keeps the basic shape this boot", it)
        }
    }

    /**
     * The App's current product shape, read from the provider at this process's start. An
     * unreadable shape counts as Basic (fail closed).
     */
    fun productShape(app: Application): ProductShape =
        call(app.contentResolver, "shape", "core-load")?.getString("shape")?.let(ProductShape::parse)
            ?: ProductShape(full = false, mirrorEnabled = false)

    /**
     * Apply a session response to the local gate and log the result.
     */
    private fun applyState(result: Bundle, reason: String) {
        // A missing epoch key reads as 0.
        val epoch = result.getLong("epoch")
        val active = result.getBoolean("active", false)
        // Advanced paid features need BOTH an active session AND the advanced verdict; a missing
        // key reads as denied.
        val advancedAllowed = active && result.getBoolean("advanced_allowed", false)
        ControlBroadcastAuth.setSessionToken(result.getString("control_token"))
        PaidFeatureAccess.setProjectionSession(epoch, advancedAllowed)
        log(TAG, "session gate refresh ($reason): epoch=$epoch active=$active advanced=$advancedAllowed")
    }

    private fun call(
        resolver: ContentResolver,
        method: String,
        arg: String?,
        extras: Bundle? = null,
    ): Bundle? = runCatching { callProvider(resolver, method, arg, extras) }
        .onFailure { logw(TAG, "session provider $method failed ($arg) -> paid features denied", it) }
        .onSuccess { if (it == null) logw(TAG, "session provider $method returned an empty state ($arg) -> paid features denied for this session") }
        .getOrNull()

    /** Throws if the provider is unavailable or the call fails. */
    private fun callProvider(
        resolver: ContentResolver,
        method: String,
        arg: String?,
        extras: Bundle?,
    ): Bundle? {
        // With an unstable client, the provider's process dying shows up as a call failure here
        // rather than taking this process down. A null client throws, and call() turns that into
        // null.
        val client: ContentProviderClient = resolver.acquireUnstableContentProviderClient(ProjectionSessionProvider.SESSION_URI)
            ?: error("projection session provider is not available")
        try {
            return client.call(method, arg, extras)
        } finally {
            // The client is released even when call() throws.
            client.close()
        }
    }

    private const val CAR_PROCESS = "com.google.android.projection.gearhead:car"

}

/**
 * Upper bound on distinct car actions logged per process (see [decideCarActionLog]).
 */
internal const val MAX_LOGGED_CAR_ACTIONS = 8

internal fun carActionLabel(action: String?): String =
    if (action.isNullOrBlank()) "(no action)" else action

/**
 * Decides whether [action] (null/blank = "(no action)") should be logged: repeats are never
 * logged, and at most [cap] distinct actions are.
 */
internal fun decideCarActionLog(
    alreadyLogged: Set<String>,
    action: String?,
    cap: Int = MAX_LOGGED_CAR_ACTIONS,
): CarActionLog {
    val name = carActionLabel(action)
    if (name in alreadyLogged) return CarActionLog.SKIP
    if (alreadyLogged.size >= cap) return CarActionLog.SKIP
    // With cap 8, the 8th distinct action (7 already logged) returns LOG_LAST, and every new
    // action after it returns SKIP. A cap of 0 or less always returns SKIP.
    return if (alreadyLogged.size == cap - 1) CarActionLog.LOG_LAST else CarActionLog.LOG
}
