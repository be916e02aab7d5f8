package com.pelrotia.telemetry.runtime

import java.io.IOException

/**
 * Single background worker: drains [queue] into batches and posts them. Wake conditions:
 * an enqueue (arms a [DEBOUNCE_MS] window anchored at the first pending event), an explicit
 * [flushNow], or expiry of a backoff/pause gate. Network I/O lives here — never on the calling
 * thread.
 *
 * [prologue] runs once at the top of [run] on the worker thread itself, since StrictMode
 * policies are per-thread.
 *
 * [fpReader] is read once per flush and its value goes into the encoded batch. Under strict
 * mode, [transportGuard] brackets only the [Transport.post] call; otherwise it is null.
 *
 * Reply handling:
 * - 200 → parse ack. A malformed ack is treated as a temporary failure (re-queue + backoff).
 *   Otherwise accepted, duplicate and rejected events are consumed; `retry`-classified events
 *   return to the queue head and wait [RETRY_CLASS_DELAY_MS]. Rejected events are counted in
 *   [rejectedTotal].
 * - 401/403 → nothing dropped, [RETRY_CLASS_DELAY_MS] backoff.
 * - 503 collection disabled → pause for the server's retry-after seconds (default
 *   [DEFAULT_PAUSE_SEC]), clamped to [60 s, MAX_PAUSE_MS].
 * - 413 → a single event is permanently dropped; a larger batch halves the next batch size
 *   and retries.
 * - IOException / other codes → re-queue and exponential backoff.
 */
class UploadWorker internal constructor(
    private val queue: BoundedQueue,
    private val envProvider: () -> RuntimeEnv,
    private val fpReader: () -> String?,
    private val transport: Transport,
    private val clocks: Clocks,
    private val onFatal: () -> Unit,
    private val prologue: (() -> Unit)? = null,
    private val transportGuard: ((() -> Transport.Reply) -> Transport.Reply)? = null,
) : Runnable {
    /**
     * flushRequested and pendingSinceMs are written by caller threads and are only touched under
     * this lock. The other gate fields are written by flushOnce on the worker thread.
     */
    private val lock = Object()
    private var flushRequested = false
    internal var notBeforeMs = 0L
    internal var pausedUntilMs = 0L
    private var pendingSinceMs = 0L
    private var rejectedTotal = 0L
    internal var consecutiveFailures = 0
    internal var maxBatchEvents = MAX_BATCH_EVENTS

    @Volatile
    internal var env: RuntimeEnv? = null

    // Consecutive flushes without a device fingerprint; drives the backoff while it is missing.
    // Hitting this gate discards nothing.
    private var fpMissingStreak = 0

    @Volatile
    private var running = true

    /** Wake after an enqueue (debounce window anchored at its first event). */
    fun onEnqueued() {
        synchronized(lock) {
            // Only the first pending event sets the anchor. Later enqueues never push the window
            // out, so an event waits at most DEBOUNCE_MS plus any gates.
            if (pendingSinceMs == 0L) pendingSinceMs = clocks.wallMs()
            lock.notifyAll()
        }
    }

    /** Upload promptly; non-blocking for the caller. */
    fun flushNow() {
        synchronized(lock) {
            flushRequested = true
            lock.notifyAll()
        }
    }

    override fun run() {
        // Init failure ends the worker before the loop.
        if (!prepare()) return
        // The counter resets after any cycle that completes, so only back-to-back failures count
        // toward MAX_CRASH_STREAK.
        var crashes = 0
        while (running) {
            try {
                awaitWork()
                if (!running) return
                flushOnce()
                crashes = 0
            } catch (e: InterruptedException) {
                // Interrupted: stop the worker.
                return
            } catch (t: Throwable) {
                // No single failure kills the worker; never busy-loop; give up (permanently)
                // only after the streak.
                crashes++
                RtLog.w("worker cycle failed ($crashes/$MAX_CRASH_STREAK)", t)
                if (crashes >= MAX_CRASH_STREAK) {
                    RtLog.w("crash streak limit reached; telemetry disabled (NoOp)")
                    try {
                        onFatal()
                    } catch (t2: Throwable) {
                        // best-effort
                    }
                    return
                }
                try {
                    // Sleeps grow linearly, 1 s, 2 s, 3 s, 4 s, and the fifth failure ends the
                    // worker instead of sleeping.
                    Thread.sleep(1_000L * crashes)
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
    }

    /**
     * The pre-loop init (prologue + env creation). Returns true → run the loop.
     */
    internal fun prepare(): Boolean {
        try {
            prologue?.invoke()
        } catch (t: Throwable) {
            // best-effort
        }
        // Init failure → whole runtime NoOp, the product never sees it.
        env = try {
            envProvider()
        } catch (t: Throwable) {
            RtLog.w("env init failed; telemetry disabled (NoOp)", t)
            try {
                onFatal()
            } catch (t2: Throwable) {
                // best-effort
            }
            return false
        }
        return true
    }

    /**
     * Blocks until a batch is due (window armed+elapsed and gates passed, or flush) or stop.
     * A flush skips the debounce window and the backoff gate, but not the server pause.
     */
    private fun awaitWork() = synchronized(lock) {
        // Idle: block until the first enqueue/flush arms a window.
        while (running && queue.size() == 0) {
            // A flush requested while the queue is empty is discarded, not carried over to the
            // next enqueue.
            flushRequested = false
            pendingSinceMs = 0L
            lock.wait()
        }
        while (running) {
            val now = clocks.wallMs()
            // Anchors that lie too far in the future (e.g. after a wall-clock change) are
            // clamped into the legal range before they gate anything.
            if (pendingSinceMs == 0L) pendingSinceMs = now
            // This handles a wall clock set backwards. For example, a notBeforeMs 20 min ahead
            // becomes now + 5 min, and a pause is capped at 7 days.
            if (pendingSinceMs > now) pendingSinceMs = now
            if (notBeforeMs > now + RETRY_CLASS_DELAY_MS) notBeforeMs = now + RETRY_CLASS_DELAY_MS
            if (pausedUntilMs > now + MAX_PAUSE_MS) pausedUntilMs = now + MAX_PAUSE_MS
            // Example: pendingSinceMs = 1 000 and notBeforeMs = 0 give gateAt = 5 000. A flush
            // sets gateAt to now, but dueAt still honours pausedUntilMs.
            val gateAt = if (flushRequested) now else maxOf(pendingSinceMs + DEBOUNCE_MS, notBeforeMs)
            val dueAt = maxOf(gateAt, pausedUntilMs)
            if (dueAt <= now) break
            // The timeout here is always positive. An early notify just recomputes dueAt.
            lock.wait(dueAt - now)
        }
        flushRequested = false
        pendingSinceMs = 0L
    }

    /** Drain & post at most one batch. */
    internal fun flushOnce() {
        val runtimeEnv = env ?: return // init failed → worker is a no-op
        // Without a device fingerprint nothing is drained or posted; the flush backs off and
        // the fingerprint is re-read after the cooldown.
        val deviceFp = fpReader()
        if (deviceFp == null) {
            fpMissingStreak++
            notBeforeMs = clocks.wallMs() + Backoff.delayMs(fpMissingStreak)
            return
        }
        if (fpMissingStreak != 0) {
            fpMissingStreak = 0
            notBeforeMs = 0L
        }
        // The drain is capped by both event count and body bytes. maxBatchEvents is lowered after
        // an oversize or 413 reply.
        val batch = queue.drain(maxBatchEvents, MAX_BODY_BYTES)
        if (batch.isEmpty()) return

        // event_id derived from (processInstanceId:clientSeq) and fixed here, so a retried
        // batch keeps its ids.
        for (event in batch) {
            // Ids are assigned only once, so a re-queued event keeps the same id and the server
            // can report it as a duplicate.
            if (event.eventId == null) {
                event.eventId = Uuid5.of(
                    Uuid5.EVENT_NAMESPACE,
                    "${runtimeEnv.processInstanceId}:${event.clientSeq}",
                ).toString()
            }
        }
        // The same count is confirmed through onDroppedReported only after an Ok ack.
        val reportedDropped = queue.droppedCount()
        val body = WireCodec.encodeBatch(deviceFp, reportedDropped, batch, runtimeEnv)
        // A single event that is too large is still posted, and a 413 reply then drops it.
        // Example: 50 events over the limit means the next drain takes 25.
        if (body.size > MAX_BODY_BYTES && batch.size > 1) {
            queue.prepend(batch)
            maxBatchEvents = (batch.size / 2).coerceAtLeast(1)
            return
        }
        // IOException is a temporary failure; anything else re-queues the batch and propagates
        // to run()'s crash streak.
        val reply = try {
            // Reply is non-null, so the elvis branch runs only when no guard is configured.
            transportGuard?.invoke { transport.post(body) } ?: transport.post(body)
        } catch (e: IOException) {
            onTemporaryFailure(batch)
            return
        } catch (t: Throwable) {
            // The batch goes back before rethrowing, so a non-IO failure does not lose events.
            queue.prepend(batch) // re-queued for retry; the crash-streak above owns the backoff
            throw t
        }
        applyReply(reply, batch, reportedDropped)
    }

    internal fun applyReply(reply: Transport.Reply, batch: List<PendingEvent>, reportedDropped: Long) {
        when {
            reply.code == 200 -> {
                // Every id here is non-null because flushOnce assigned them before posting.
                val ids = batch.map { checkNotNull(it.eventId) }.toHashSet()
                when (val ack = AckParser.parse(reply.body, ids)) {
                    is Ack.Ok -> {
                        consecutiveFailures = 0
                        notBeforeMs = 0L
                        pausedUntilMs = 0L
                        // A clean ack clears every gate and restores full batch size.
                        maxBatchEvents = MAX_BATCH_EVENTS
                        queue.onDroppedReported(reportedDropped)
                        RtLog.i(
                            "batch acked: ${ack.accepted.size} accepted, ${ack.duplicate.size} duplicate, " +
                                "${ack.retry.size} retry, ${ack.rejected.size} rejected",
                        )
                        if (ack.rejected.isNotEmpty()) {
                            rejectedTotal += ack.rejected.size
                            RtLog.w("server permanently rejected ${ack.rejected.size} event(s), total $rejectedTotal")
                        }
                        // `retry` events are not acked: return them to the head of the queue
                        // and wait RETRY_CLASS_DELAY_MS before the next attempt.
                        val retryEvents = batch.filter { it.eventId in ack.retry }
                        if (retryEvents.isNotEmpty()) {
                            queue.prepend(retryEvents)
                            notBeforeMs = clocks.wallMs() + RETRY_CLASS_DELAY_MS
                            RtLog.i("server retry-classified ${retryEvents.size} event(s); kept for later")
                        }
                    }
                    // An unparseable ack is a temporary failure, not a crash; the events return
                    // to the queue.
                    Ack.Malformed -> onTemporaryFailure(batch)
                }
            }
            reply.code == 503 && AckParser.isCollectionDisabled(reply.body) -> {
                queue.prepend(batch)
                val retryAfter = AckParser.parseRetryAfterSeconds(reply.body) ?: DEFAULT_PAUSE_SEC
                // Clamp before multiplying so a huge server value cannot overflow `1000L * sec`.
                val clampedSeconds = retryAfter.coerceIn(60L, MAX_PAUSE_MS / 1000L)
                pausedUntilMs = clocks.wallMs() + 1_000L * clampedSeconds
                // A pause is not a failure, so the exponential backoff starts fresh afterwards.
                consecutiveFailures = 0
                RtLog.i("collection disabled by server; paused ${clampedSeconds}s")
            }
            reply.code == 401 || reply.code == 403 -> {
                // Nothing is dropped; long backoff, re-queue.
                queue.prepend(batch)
                notBeforeMs = clocks.wallMs() + RETRY_CLASS_DELAY_MS
                RtLog.w("auth rejected (http ${reply.code}); long backoff")
            }
            reply.code == 413 -> {
                if (batch.size == 1) {
                    queue.noteDropped(1) // a single event over the server limit cannot be resent
                    RtLog.w("single event exceeds server body limit; dropped permanently")
                } else {
                    queue.prepend(batch)
                    // This halves the current cap, not the batch size, so repeated 413 replies
                    // shrink batches down to one event.
                    maxBatchEvents = (maxBatchEvents / 2).coerceAtLeast(1)
                }
                // The drop case also backs off, because the next batch may be rejected too.
                consecutiveFailures++
                notBeforeMs = clocks.wallMs() + Backoff.delayMs(consecutiveFailures)
            }
            else -> onTemporaryFailure(batch)
        }
    }

    private fun onTemporaryFailure(batch: List<PendingEvent>) {
        queue.prepend(batch)
        consecutiveFailures++
        notBeforeMs = clocks.wallMs() + Backoff.delayMs(consecutiveFailures)
    }

    fun shutdown() {
        // Notify wakes a worker blocked in lock.wait. A worker in Thread.sleep or in a post stops
        // only after that call returns.
        running = false
        synchronized(lock) { lock.notifyAll() }
    }

    companion object {
        const val DEBOUNCE_MS = 4_000L
        /**
         * That is 300 000 ms, or 5 min.
         */
        const val RETRY_CLASS_DELAY_MS = 5 * 60_000L
        const val DEFAULT_PAUSE_SEC = 86_400L
        /**
         * That is 604 800 000 ms, or 7 days, and it fits easily in a Long.
         */
        const val MAX_PAUSE_MS = 7 * 24 * 3_600_000L
        const val MAX_CRASH_STREAK = 5
        const val MAX_BATCH_EVENTS = 50
        /**
         * That is 256 KiB, checked against the encoded body.
         */
        const val MAX_BODY_BYTES = 262_144
    }
}
