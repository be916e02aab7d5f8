/*
 * Serializes projection input work through a single-worker FIFO queue and decides whether a
 * navigation focus owner may act. Every entry point takes one lock, records or reads mode and
 * session through ProjectionInputModeState, and may append a QueuedCommand tagged with a session.
 * Enqueueing into an idle queue hands a runner to dispatch; each runner executes its head command,
 * removes it, then dispatches a runner for the next. A command whose session no longer matches
 * when it runs gets its discard callback instead of its action. The waiting variants block up to
 * the command timeout, answer with a fallback, and log timeouts with per-session power-of-two
 * backoff.
 */
package com.pelrotia.ui.aa

import com.pelrotia.coreapi.ui.ProjectionFocusHandoffProvenance
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * dispatch decides which thread runs queued commands; it is called outside the lock, and a new
 * runner is handed to it only when the queue goes from idle to busy or after the previous runner's
 * command has finished.
 */
internal class ProjectionInputCoordinator(
    private val state: ProjectionInputModeState = ProjectionInputModeState(),
    private val monotonicNanos: () -> Long = System::nanoTime,
    private val commandTimeoutMs: Long = COMMAND_TIMEOUT_MS,
    private val log: (String) -> Unit = {},
    private val dispatch: (Runnable) -> Unit,
) {
    // session is the one current when the command was queued; the runner compares it with the
    // current session at run time and runs action on a match, onDiscard otherwise.
    data class QueuedCommand(
        val session: Long,
        val action: Runnable,
        val onDiscard: Runnable,
    )

    // Guards every mutable field below and all calls into state; callbacks and queued actions run
    // after leaving it.
    private val lock = Any()
    // The head is the command running or about to run; it is removed only after it finishes, so a
    // non-empty queue means a runner is pending or executing.
    private val pending = ArrayDeque<QueuedCommand>()
    // True only on the thread while it executes a queued command, so focus checks issued from
    // inside a command run inline instead of queuing behind later commands.
    private val workerThread = ThreadLocal<Boolean>()
    // Set when a runner is created for an idle queue and cleared when a runner finds the queue
    // empty; it keeps enqueue paths from dispatching a second runner.
    private var workerActive = false
    // Starts at Long.MIN_VALUE so the first maxOf takes the clock value; timestamped navigation
    // events older than this mark are rejected.
    private var latestRealInputObservedAtNanos = Long.MIN_VALUE
    // While false, an initial-session navigation focus check may claim NAVIGATION even though the
    // recorded mode differs.
    private var hasRealInputInSession = false
    // Fallback answers in this projection session; timeout logs are gated to its powers of two.
    private var fallbacksThisSession = 0
    // Fallback answers since a waited-for command last completed.
    private var fallbacksSinceDelivery = 0
    // Set when a timeout message is logged and cleared by the recovery message, so recovery is
    // logged only after a logged timeout.
    private var timeoutReported = false

    // Records mode for direct input without queuing; the clock is read before the lock and merged
    // with maxOf, so a racing thread's later write cannot be moved backwards.
    fun capture(
        mode: ProjectionInputMode,
        onCaptured: (ProjectionInputUpdate) -> Unit = {},
    ): ProjectionInputUpdate {
        val now = monotonicNanos()
        val update = synchronized(lock) {
            latestRealInputObservedAtNanos = maxOf(latestRealInputObservedAtNanos, now)
            hasRealInputInSession = true
            state.record(mode)
        }
        onCaptured(update)
        return update
    }

    fun current(): ProjectionInputSnapshot = synchronized(lock) { state.current() }

    fun isSameSession(expected: ProjectionInputSnapshot): Boolean = synchronized(lock) {
        state.current().session == expected.session
    }

    /**
     * Starts a new projection session. [onReset] runs after leaving the coordinator lock.
     */
    fun reset(
        onReset: (ProjectionInputSnapshot) -> Unit = {},
    ): ProjectionInputSnapshot {
        val now = monotonicNanos()
        val snapshot = synchronized(lock) {
            // Moving the mark to now makes timestamped navigation events from before the reset
            // lose.
            latestRealInputObservedAtNanos = maxOf(latestRealInputObservedAtNanos, now)
            // Cleared so the first focus check of the new session can claim NAVIGATION.
            hasRealInputInSession = false
            // Timeout log backoff is per projection session. Resetting here keeps a
            // projection that died mid-storm from starting its successor suppressed, while a fresh
            // session's FIRST timeout still logs.
            fallbacksThisSession = 0
            // Dropping the run count and report flag also means no recovery message is logged for
            // the previous session's timeouts.
            fallbacksSinceDelivery = 0
            timeoutReported = false
            // Queued commands are compared against the session this leaves current and are
            // discarded on mismatch.
            state.resetForProjectionSession()
        }
        onReset(snapshot)
        return snapshot
    }

    fun runIfCurrent(expected: ProjectionInputSnapshot, action: () -> Unit): Boolean {
        val valid = synchronized(lock) { state.isCurrent(expected) }
        if (valid) action()
        return valid
    }

    fun runIfSameSession(expected: ProjectionInputSnapshot, action: () -> Unit): Boolean =
        isSameSession(expected).also { valid -> if (valid) action() }

    /**
     * Runs [action] if the focus owner is still allowed to act, otherwise [onRejected]. Off the
     * worker thread the check itself is queued behind the pending commands.
     */
    fun dispatchIfFocusOwnerAllowed(
        barHasFocus: Boolean,
        navigationEventElapsedRealtimeNanos: Long? = null,
        initialSessionSnapshotEpoch: Long? = null,
        handoffProvenance: ProjectionFocusHandoffProvenance? = null,
        isStillAuthoritative: () -> Boolean = { true },
        onRejected: () -> Unit = {},
        action: () -> Unit,
    ) {
        // A closure so the same check can run inline on the worker or later from the queue; it
        // sees state as of when it runs, not when it was requested.
        val guarded = {
            if (!isStillAuthoritative()) {
                // Asked before the lock and before any state change, so a stale caller is rejected
                // without recording anything.
                onRejected()
            } else {
                val allowed = synchronized(lock) {
                    val snapshot = state.current()
                    // Only the first matching branch decides, in this order: initial-session
                    // epoch, carried handoff, bar focus, missing timestamp, timestamp ordering.
                    if (initialSessionSnapshotEpoch != null) {
                        // Within the initial session, navigation is claimed unless real input
                        // already chose another mode.
                        val current = snapshot.session == initialSessionSnapshotEpoch
                        // Example: session matches, bar unfocused, mode not NAVIGATION, no real
                        // input yet, so owns is true and NAVIGATION is recorded, letting later
                        // checks pass on the mode test. The also block runs only when current is
                        // true because && short-circuits.
                        current && (barHasFocus || snapshot.mode == ProjectionInputMode.NAVIGATION || !hasRealInputInSession).also { owns ->
                            if (owns && !barHasFocus && snapshot.mode != ProjectionInputMode.NAVIGATION) {
                                state.record(ProjectionInputMode.NAVIGATION)
                                hasRealInputInSession = true
                            }
                        }
                    } else if (handoffProvenance != null) {
                        // Check the carried handoff as a navigation snapshot of its own session.
                        val carried = ProjectionInputSnapshot(
                            ProjectionInputMode.NAVIGATION,
                            handoffProvenance.generation,
                            handoffProvenance.inputSession,
                            handoffProvenance.categoryEpoch,
                        )
                        state.allowsNavigationHandoff(carried)
                    } else if (barHasFocus) {
                        // Bar focus is allowed here without recording a mode.
                        true
                    } else if (navigationEventElapsedRealtimeNanos == null) {
                        // Without a timestamp, defer to the current focus owner.
                        state.allowsFocusOwner(barHasFocus = false)
                    } else if (navigationEventElapsedRealtimeNanos < latestRealInputObservedAtNanos) {
                        // Example: with the mark at 500 an event stamped 400 is rejected, while
                        // one stamped 600 moves the mark to 600 and records NAVIGATION.
                        false
                    } else {
                        latestRealInputObservedAtNanos = navigationEventElapsedRealtimeNanos
                        state.record(ProjectionInputMode.NAVIGATION)
                        hasRealInputInSession = true
                        true
                    }
                }
                if (allowed) action() else onRejected()
            }
        }
        // Off the worker the check is queued under the current session with onRejected as its
        // discard, so a session change before it runs also rejects.
        if (workerThread.get() == true) guarded() else enqueueUnclassified(onRejected, guarded)
    }

    // Same inline-or-queued rule as above, but the caller supplies the handoff snapshot directly
    // and no authority callback is consulted.
    fun dispatchNavigationHandoff(
        expected: ProjectionInputSnapshot,
        onRejected: () -> Unit = {},
        action: () -> Unit,
    ) {
        val guarded = {
            val allowed = synchronized(lock) { state.allowsNavigationHandoff(expected) }
            if (allowed) action() else onRejected()
        }
        if (workerThread.get() == true) guarded() else enqueueUnclassified(onRejected, guarded)
    }

    /**
     * Records [mode] and queues [action] as one ordered operation.
     *
     * [onCaptured] runs on the worker right before [action]; if the session changed before the
     * command ran, [onDiscard] runs instead.
     */
    fun enqueue(
        mode: ProjectionInputMode,
        onCaptured: (ProjectionInputUpdate) -> Unit = {},
        onDiscard: () -> Unit = {},
        action: (ProjectionInputUpdate) -> Unit,
    ): ProjectionInputUpdate {
        // Recording the mode and appending the command under one lock keeps queue order equal to
        // recording order across threads.
        val now = monotonicNanos()
        val start: Runnable?
        val update = synchronized(lock) {
            latestRealInputObservedAtNanos = maxOf(latestRealInputObservedAtNanos, now)
            hasRealInputInSession = true
            state.record(mode).also { recorded ->
                pending.addLast(
                    QueuedCommand(
                        session = recorded.snapshot.session,
                        action = Runnable { onCaptured(recorded); action(recorded) },
                        onDiscard = { onDiscard() },
                    ),
                )
                // Only the enqueue that finds the queue idle creates a runner; later ones just
                // append and are reached through the runner chain.
                start = if (!workerActive) {
                    workerActive = true
                    runnerForHeadLocked()
                } else {
                    null
                }
            }
        }
        start?.let(dispatch)
        return update
    }

    /**
     * Enqueue one classified command and wait for it to finish.
     *
     * The wait is bounded by the command timeout; on timeout or when the command is discarded,
     * [fallback] is the answer.
     */
    fun <T> enqueueAndWait(
        mode: ProjectionInputMode,
        fallback: T,
        onCaptured: (ProjectionInputUpdate) -> Unit = {},
        action: (ProjectionInputUpdate) -> T,
    ): T {
        // Completed by the action's result or exception, or by fallback if the command is
        // discarded.
        val future = CompletableFuture<T>()
        enqueue(
            mode,
            onCaptured,
            onDiscard = { future.complete(fallback) },
        ) { update ->
            runCatching { action(update) }
                .onSuccess(future::complete)
                .onFailure(future::completeExceptionally)
        }
        // Blocks the caller for up to commandTimeoutMs; an exception from action reaches the
        // caller wrapped in ExecutionException.
        return awaitCommand(future, fallback)
    }

    /**
     * Queues [action] under [expected]'s session, but only while [expected] is still current.
     */
    fun enqueueCurrentContinuation(
        expected: ProjectionInputSnapshot,
        action: () -> Unit,
    ): Boolean {
        var start: Runnable? = null
        // Nothing is recorded and the command takes the expected snapshot's session; a stale
        // snapshot returns false with nothing queued. The empty discard means a continuation
        // outlived by a session change is dropped silently.
        val accepted = synchronized(lock) {
            if (!state.isCurrent(expected)) {
                false
            } else {
                pending.addLast(
                    QueuedCommand(session = expected.session, action = Runnable { action() }, onDiscard = {}),
                )
                start = if (!workerActive) {
                    workerActive = true
                    runnerForHeadLocked()
                } else {
                    null
                }
                true
            }
        }
        start?.let(dispatch)
        return accepted
    }

    /** Queue work under the current session without recording an input mode. */
    fun enqueueUnclassified(
        onDiscard: () -> Unit = {},
        action: () -> Unit,
    ) {
        val start: Runnable?
        synchronized(lock) {
            // Tagged with the session current at enqueue time; the input mark and mode stay
            // untouched.
            pending.addLast(
                QueuedCommand(
                    session = state.current().session,
                    action = Runnable(action),
                    onDiscard = { onDiscard() },
                ),
            )
            start = if (!workerActive) {
                workerActive = true
                runnerForHeadLocked()
            } else {
                null
            }
        }
        start?.let(dispatch)
    }

    /** Serialize a fallible consumer-visible blocker and wait only within the same fail-open bound. */
    fun <T> enqueueUnclassifiedAndWait(
        fallback: T,
        action: () -> T,
    ): T {
        val future = CompletableFuture<T>()
        enqueueUnclassified(
            onDiscard = { future.complete(fallback) },
        ) {
            runCatching(action)
                .onSuccess(future::complete)
                .onFailure(future::completeExceptionally)
        }
        return awaitCommand(future, fallback)
    }

    // A discarded command completes with fallback before the timeout, so it counts as delivered
    // here; only a real timeout counts as a fallback answer. InterruptedException is not caught
    // and reaches the caller.
    private fun <T> awaitCommand(future: CompletableFuture<T>, fallback: T): T {
        return try {
            val value = future.get(commandTimeoutMs, TimeUnit.MILLISECONDS)
            noteCommandDelivered()
            value
        } catch (timeout: TimeoutException) {
            noteCommandTimeout()
            fallback
        } catch (execution: ExecutionException) {
            // A failed action still finished, so the fallback run is reset before the exception is
            // rethrown.
            noteCommandDelivered()
            throw execution
        }
    }

    private fun noteCommandDelivered() {
        val recoveryMessage = synchronized(lock) {
            // Example: three timeouts in a row, one of them logged, then a completion logs one
            // recovery message reporting 3 fallback answers; with no logged timeout nothing is
            // logged.
            val run = fallbacksSinceDelivery
            fallbacksSinceDelivery = 0
            if (run != 0 && timeoutReported) {
                timeoutReported = false
                "input command completed again after $run fallback answer(s) -> the input queue is moving"
            } else {
                null
            }
        }
        recoveryMessage?.let(log)
    }

    private fun noteCommandTimeout() {
        val message = synchronized(lock) {
            fallbacksSinceDelivery++
            val total = ++fallbacksThisSession
            // Report the session's 1st fallback and every doubling (2, 4, 8, ...).
            if (total and (total - 1) != 0) {
                null
            } else {
                timeoutReported = true
                "input command timed out after $commandTimeoutMs ms -> answered with the fallback " +
                    "($fallbacksSinceDelivery in a row, $total this session)"
            }
        }
        message?.let(log)
    }

    // Must be called with the lock held on a non-empty queue; it captures the head without
    // removing it.
    private fun runnerForHeadLocked(): Runnable {
        val command = pending.first()
        return Runnable {
            var nextWorker: Runnable? = null
            try {
                // The session is compared when the command starts, and the action itself runs
                // without the lock.
                val current = synchronized(lock) { command.session == state.current().session }
                // Set before either branch, so focus checks made by the action or the discard
                // callback run inline.
                workerThread.set(true)
                if (current) command.action.run() else command.onDiscard.run()
            } finally {
                // A throwing command still removes itself and hands off to the next runner before
                // its exception leaves the runner.
                workerThread.remove()
                synchronized(lock) {
                    // The head must still be the command this runner was built for, since only
                    // runners remove entries.
                    check(pending.removeFirst() === command)
                    if (pending.isEmpty()) {
                        workerActive = false
                    } else {
                        nextWorker = runnerForHeadLocked()
                    }
                }
                // The next runner is dispatched outside the lock and only after this command
                // finished, so commands run one at a time in FIFO order.
                nextWorker?.let(dispatch)
            }
        }
    }

    private companion object {
        /** Default wait for a queued command before answering with the fallback. */
        const val COMMAND_TIMEOUT_MS: Long = 2_000L
    }
}
