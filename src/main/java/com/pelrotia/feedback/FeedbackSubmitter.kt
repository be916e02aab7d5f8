package com.pelrotia.feedback

import android.content.Context
import com.pelrotia.coreapi.KmLog
import com.pelrotia.kmMain
import com.pelrotia.runIO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * In-process submit gate for Report an Issue. Owns the in-flight latch and the IO dispatch; the
 * network call ([FeedbackRepository.submit]) and the result delivery stay injectable so the gate
 * can be tested on its own.
 */
object FeedbackSubmitter {

    private const val TAG = "KM_FeedbackSubmitter"

    private val inFlight = MutableStateFlow(false)

    /** True while a submission is running — gates the form Submit affordance so it cannot race. */
    val submitting: StateFlow<Boolean> = inFlight.asStateFlow()

    /**
     * Kicks off one feedback submission and delivers its [Result].
     *
     * Returns `true` only when the gate was won and the work was handed to [launch]. The
     * in-flight flip is synchronous; a rejected (in-flight) submit returns `false` without it, so a
     * lost tap cannot leave the flag wedged. Terminal in-flight reset happens inside the same
     * coroutine that runs the work, so it cannot resolve before the submit body has.
     */
    internal fun start(
        work: suspend () -> FeedbackRepository.Result,
        deliver: suspend (FeedbackRepository.Result) -> Unit,
        launch: (suspend () -> Unit) -> Unit = { block -> runIO { block() } },
    ): Boolean {
        // compareAndSet lets exactly one of several concurrent taps flip false to true; the losers
        // return without touching the flag.
        if (!inFlight.compareAndSet(false, true)) {
            KmLog.i(TAG, "submit ignored: a feedback submission is already in flight")
            return false
        }
        launch { try {
                val result = try {
                    work()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than turned into an Err, so a cancelled
                    // submit delivers nothing; the finally block still clears the flag.
                    throw e
                } catch (t: Throwable) {
                    // A failing submission still yields a result, so inFlight resets and a retry
                    // stays possible.
                    KmLog.e(TAG, "feedback submission failed before it could produce a result", t)
                    // Throwable.message may be null; the class name then keeps the error text
                    // non-empty.
                    FeedbackRepository.Result.Err(t.message ?: t.javaClass.simpleName)
                }
                // Delivery finishes before the flag clears, so a new submit cannot start until
                // onResult has run.
                deliver(result)
            } finally {
                // Runs even when deliver throws or the coroutine is cancelled, so the gate reopens
                // after any outcome of the launched block.
                inFlight.value = false
            }
        }
        return true
    }

    /**
     * Runs [FeedbackRepository.submit] off the main thread, then re-enters Main to [onResult].
     */
    fun submit(
        context: Context,
        type: String,
        title: String,
        description: String,
        /** Reporter email the user typed. */
        email: String,
        /** Incident instant (UTC ms), or null. */
        incidentAtMs: Long? = null,
        onResult: (FeedbackRepository.Result) -> Unit,
    ): Boolean {
        // The background work captures only the application context.
        val app = context.applicationContext
        // start() wins the in-flight latch synchronously; a rejected (in-flight) submit never runs
        // the work.
        return start(
            work = { FeedbackRepository.submit(app, type, title, description, email, incidentAtMs) },
            deliver = { result -> withContext(kmMain) { onResult(result) } },
        )
    }
}
