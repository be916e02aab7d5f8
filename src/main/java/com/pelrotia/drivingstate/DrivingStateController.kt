/*
 * Binds the decor-service client while the projection session provider reports an active session,
 * and drops the binding when it reports none, retrying failed binds on the main-thread handler.
 * Each state signal from the client goes through DrivingStateRouter under a lock, together with
 * the state machine and a freshly loaded rule; the router returns the next machine and an effect.
 * A Run effect is posted to the main thread, where the action goes to the backend or the root
 * shell runner, and shell outcomes are shown as feedback. Nothing is watched until attach is
 * called.
 */
package com.pelrotia.drivingstate

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import com.pelrotia.R
import com.pelrotia.coreapi.input.DrivingState
import com.pelrotia.coreapi.input.DrivingStateEffect
import com.pelrotia.coreapi.input.DrivingStateMachine
import com.pelrotia.coreapi.input.DrivingStateRouter
import com.pelrotia.coreapi.input.DrivingStateRule
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import com.pelrotia.license.ProjectionSessionProvider
import com.pelrotia.shell.ShellFeedbackKind
import com.pelrotia.shell.ShellFeedbackPresenter
import com.pelrotia.shortcuts.KeyShortcutShellOutcome
import com.pelrotia.shortcuts.RootShellRunner
import com.pelrotia.shortcuts.StandaloneActionBackend

/**
 * Runs the driving-state rules while the projection is up.
 *
 * A projection session is known only by reading the [ProjectionSessionProvider] column. While
 * one is active the decor service is bound through [DrivingStateClient]; when it ends the
 * binding is dropped. The action of a settled state goes to [StandaloneActionBackend].
 */
class DrivingStateController(
    private val context: Context,
    private val backend: StandaloneActionBackend,
    /** The rule, read fresh on every state signal. */
    private val loadRule: () -> DrivingStateRule,
) {
    /**
     * Carries the observer callbacks, the bind retries and every action run, so all of them
     * execute on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards machine and attached, which the client's state callback and the session checks both
     * touch.
     */
    private val lock = Any()
    private var machine = DrivingStateMachine()
    private var bindAttempt = 0
    /**
     * Starts as an empty placeholder so removeCallbacks has something to name before the first
     * retry is scheduled.
     */
    private var bindRetry: Runnable = Runnable {}
    private var attached = false
    private val feedback = ShellFeedbackPresenter()

    /** Runs shell actions and shows each outcome as feedback. */
    private val shell = RootShellRunner<DrivingState> { state, outcome, ms ->
        feedback.show(
            context,
            "drive:$state",
            context.getString(
                when (state) {
                    // Any state other than DRIVING is labelled as parked.
                    DrivingState.DRIVING -> R.string.automation_when_driving
                    else -> R.string.automation_when_parked
                },
            ),
            when (outcome) {
                KeyShortcutShellOutcome.SUCCESS -> ShellFeedbackKind.PERFORMED
                KeyShortcutShellOutcome.FAILED -> ShellFeedbackKind.FAILED
                KeyShortcutShellOutcome.TIMEOUT -> ShellFeedbackKind.TIMEOUT
            },
        )
    }

    /** Starts watching the projection session and, while one is active, the decor service. */
    fun attach() {
        synchronized(lock) {
            // Once an earlier attach has completed, a repeated call returns here and does not
            // register the observer a second time.
            if (attached) return
        }
        runCatching {
            context.contentResolver.registerContentObserver(
                ProjectionSessionProvider.SESSION_URI,
                false,
                sessionObserver,
            )
        }.onFailure {
            // Without this observer only the session running at attach time is seen.
            logw(TAG, "cannot observe the projection session; only the session running right now will be seen", it)
        }
        synchronized(lock) { attached = true }
        // The observer reports only later changes, so the session is read once now to bind if one
        // is already running.
        syncSession("attach")
    }

    /**
     * Built on the main handler, so onChange runs on the main thread.
     */
    private val sessionObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) = syncSession("provider-change")
    }

    private fun syncSession(reason: String) {
        runCatching { isSessionActive() }
            .onFailure { logw(TAG, "cannot read the projection session ($reason)", it) }
            .onSuccess { active ->
                if (active) {
                    // Continues from the current count instead of zero, so repeated change
                    // notifications in one session do not grant fresh retries.
                    bindWithRetry(bindAttempt)
                } else {
                    // On session end the pending retry is cancelled first, so it cannot bind again
                    // after the client is stopped.
                    handler.removeCallbacks(bindRetry)
                    DrivingStateClient.stop(context)
                    // Resetting the count gives the next session its full set of retries.
                    bindAttempt = 0
                    synchronized(lock) { machine = DrivingStateRouter.onSessionEnd(machine) }
                }
            }
    }

    private fun isSessionActive(): Boolean {
        val extras = context.contentResolver
            .call(ProjectionSessionProvider.SESSION_URI, "get", null, null)
        // A null bundle or a missing key both count as no active session.
        return extras?.getBoolean("active", false) ?: false
    }

    private fun bindWithRetry(attempt: Int) {
        bindAttempt = attempt
        if (DrivingStateClient.start(context) { onState(it) }) return
        // Attempt 0 is the first try, so a bind that keeps failing calls start six times (attempts
        // 0 to 5), 3 seconds apart, about 15 seconds in all.
        if (attempt >= BIND_ATTEMPTS) {
            logw(TAG, "Android Auto's decor service never became bindable this session")
            return
        }
        // Removing the previous retry before replacing it leaves at most one retry queued at a
        // time.
        handler.removeCallbacks(bindRetry)
        bindRetry = Runnable { bindWithRetry(attempt + 1) }
        handler.postDelayed(bindRetry, BIND_RETRY_MS)
    }

    private fun onState(state: DrivingState) {
        // The rule is read on every signal, so a freshly saved rule applies to the next one.
        val effect = synchronized(lock) {
            // The router gets the current machine, the signal and the rule, and hands back both
            // the next machine and the effect.
            val (next, eff) = DrivingStateRouter.onSignal(machine, state, loadRule())
            machine = next
            eff
        }
        // The effect is applied outside the lock; a Run effect is only posted, not run inline.
        applyEffect(effect)
    }

    private fun applyEffect(effect: DrivingStateEffect) {
        when (effect) {
            is DrivingStateEffect.None -> Unit
            is DrivingStateEffect.Run -> handler.post { run(effect.state, effect.action) }
        }
    }

    private fun run(state: DrivingState, action: KeyShortcutAction) {
        log(TAG, "$state settled -> running ${action.telemetryName()}")
        val started = when (action) {
            is KeyShortcutAction.OpenApp -> backend.openApp(action.packageName, action.userId)
            is KeyShortcutAction.BringAppToFront ->
                backend.bringAppToFront(action.packageName, action.userId)
            is KeyShortcutAction.RunShell ->
                shell.tryRun(
                    "drive:$state",
                    state,
                    action.command,
                    "drive $state",
                )
            KeyShortcutAction.OpenHome -> backend.openHome()
            // These actions are logged and counted as not started, so the warning below also fires
            // for them.
            KeyShortcutAction.OpenRecents,
            KeyShortcutAction.ProjectionBack,
            KeyShortcutAction.InheritDefault,
            KeyShortcutAction.AndroidAuto,
            KeyShortcutAction.Projection,
            -> {
                logw(TAG, "ignoring ${action.telemetryName()}: not an action a vehicle state can run")
                false
            }
        }
        if (!started) {
            // The backend's projectionReady flag decides which reason is logged.
            val why = if (backend.projectionReady) "projection refused it" else "projection not ready"
            logw(TAG, "$state action did not start (${action.telemetryName()}): $why")
        }
    }

    companion object {
        private const val TAG = "KM_DrivingState"

        /** Bind attempts per session and the delay between them. */
        private const val BIND_ATTEMPTS = 5
        private const val BIND_RETRY_MS = 3_000L
    }
}

/** Short action name for log lines. */
private fun KeyShortcutAction.telemetryName(): String = when (this) {
    is KeyShortcutAction.OpenApp -> "OpenApp"
    is KeyShortcutAction.BringAppToFront -> "BringAppToFront"
    is KeyShortcutAction.RunShell -> "RunShell"
    KeyShortcutAction.OpenHome -> "OpenHome"
    KeyShortcutAction.OpenRecents -> "OpenRecents"
    KeyShortcutAction.ProjectionBack -> "ProjectionBack"
    KeyShortcutAction.InheritDefault -> "InheritDefault"
    KeyShortcutAction.AndroidAuto -> "AndroidAuto"
    KeyShortcutAction.Projection -> "Projection"
}
