package com.pelrotia.migrate

import android.content.Context
import com.pelrotia.deploy.Su
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-scoped driver for [RenameMigration]: runs on its own scope rather than an
 * activity's, and the Upgrade screen merely renders [progress]. Automatic runs go through
 * [advance] (claim-guarded); [retry] runs the stage for the current state directly.
 */
object MigrationRunner {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later kicks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val busy = AtomicBoolean(false)

    data class Progress(
        val state: RenameMigration.State = RenameMigration.State.None,
        val stage: RenameMigration.Stage? = null,
        val failed: Boolean = false,
        val needRoot: Boolean = false,
        /** Bumped on every stage-run completion (success OR failure). */
        val runs: Int = 0,
        /** Set once a relay run succeeded. Sticky until process death. */
        val relayed: Boolean = false,
    )

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress

    private fun updateStage(stage: RenameMigration.Stage) =
        _progress.update { it.copy(stage = stage) }

    /** Re-evaluates the migration state and auto-runs the next stage when allowed. */
    fun kick(ctx: Context) {
        // The application context keeps the launched coroutine from holding an activity.
        val app = ctx.applicationContext
        scope.launch { advance(app) }
    }

    /** Explicit user retry: runs the stage for the current state without the auto-run claim. */
    fun retry(ctx: Context) {
        val app = ctx.applicationContext
        scope.launch { run(app, RenameMigration.state(app)) }
    }

    private suspend fun advance(ctx: Context) {
        // Only a cheap early exit; run() re-checks with compareAndSet.
        if (busy.get()) return
        val s = RenameMigration.state(ctx)
        _progress.update { it.copy(state = s) }
        when {
            // Never auto-run; only retry maps ImportFailed to HANDOVER.
            s == RenameMigration.State.ImportFailed ->
                _progress.update { it.copy(failed = true) }
            _progress.value.needRoot && runnable(s) ->
                // The last run was denied root: only continue once root is available.
                if (Su.ensureRoot()) run(ctx, s) else Unit
            // Auto-run only after claiming the state, and never after a surfaced failure.
            !_progress.value.failed && RenameMigration.claimAutoRun(s) ->
                run(ctx, s)
        }
    }

    private fun runnable(s: RenameMigration.State) =
        s is RenameMigration.State.RelayAvailable ||
            s == RenameMigration.State.ImportAvailable ||
            s is RenameMigration.State.Imported

    private suspend fun run(ctx: Context, s: RenameMigration.State) {
        val stage = when (s) {
            is RenameMigration.State.RelayAvailable -> RenameMigration.Stage.DOWNLOAD
            RenameMigration.State.ImportAvailable,
            RenameMigration.State.ImportFailed -> RenameMigration.Stage.HANDOVER
            is RenameMigration.State.Imported -> RenameMigration.Stage.VERIFY
            else -> return
        }
        // Single-flight guard: a retry racing an automatic run, or two kicks, must not run stages
        // concurrently; the loser returns without touching progress.
        if (!busy.compareAndSet(false, true)) return
        // Clears earlier failure and root flags, so an explicit retry after a surfaced failure
        // lets auto-runs resume.
        _progress.update { it.copy(stage = stage, failed = false, needRoot = false) }
        val result = try {
            when (s) {
                is RenameMigration.State.RelayAvailable ->
                    RenameMigration.runRelay(ctx, s.release, ::updateStage)
                is RenameMigration.State.Imported ->
                    RenameMigration.finish(ctx, s.marker, ::updateStage)
                else -> RenameMigration.runImport(ctx)
            }
        } catch (e: Exception) {
            // Surface any unexpected exception as a failure instead of letting the coroutine die.
            RenameMigration.Result.Err("unexpected: ${e.message}")
        } finally {
            // Cleared before the trailing advance() so the follow-up evaluation isn't rejected by
            // its own busy check.
            busy.set(false)
        }
        val failed = result is RenameMigration.Result.Err
        // A root denial is reported as needRoot, not failed, so advance() waits for
        // Su.ensureRoot() instead of being blocked by the failed flag.
        val noRoot = result is RenameMigration.Result.Err && result.noRoot
        val relaySucceeded = s is RenameMigration.State.RelayAvailable &&
            result == RenameMigration.Result.Ok
        _progress.update {
            it.copy(
                stage = null, failed = failed && !noRoot, needRoot = noRoot,
                runs = it.runs + 1,
                relayed = it.relayed || relaySucceeded,
            )
        }
        // Re-evaluate the state and continue with any follow-up stage.
        advance(ctx)
    }
}
