/*
 * Runs health-check rounds that fill a list of check cards, mirrors update state from
 * UpdateService, and runs at most one setup operation at a time, with its progress kept in op. A
 * round first merges quick cards, then ensures root on Dispatchers.Default and replaces the cards
 * with the full results, patches a still-checking Android Auto card, and recomputes update info.
 * refresh runs a round, waits for HealthCheckRounds to go idle, then calls LauncherProvisioner.
 * runOp calls refresh after every operation, so the cards show what the operation changed.
 * mirrorLockReason is derived from the current cards.
 */
package com.pelrotia.ui.home

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrotia.EXTRA_REOPEN_MIRROR_DETAIL
import com.pelrotia.R
import com.pelrotia.config.CompatMatrix
import com.pelrotia.config.ReleaseNote
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.ApkInstaller
import com.pelrotia.deploy.HealthCheckRounds
import com.pelrotia.deploy.LauncherProvisioner
import com.pelrotia.deploy.ModuleDeployer
import com.pelrotia.deploy.Su
import com.pelrotia.telemetry.Telemetry
import com.pelrotia.telemetry.contract.ProductEvent
import com.pelrotia.telemetry.contract.ProductTelemetry
import com.pelrotia.update.UpdateDecision
import com.pelrotia.update.UpdateService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(app: Application) : AndroidViewModel(app) {
    var updateDialogShown: Boolean = false

    private fun str(id: Int): String = getApplication<Application>().getString(id)

    /**
     * Built from skeleton() while the object is being constructed. This works because str only
     * needs the Application passed to the constructor.
     */
    private val _cards = MutableStateFlow(skeleton())
    val cards: StateFlow<List<CheckCard>> = _cards.asStateFlow()

    private val _recheckInProgress = MutableStateFlow(false)
    val recheckInProgress: StateFlow<Boolean> = _recheckInProgress.asStateFlow()

    /**
     * Progress lines are only appended to. Running stays true until runOp records the outcome, and
     * ok is set only at that point.
     */
    data class OpState(
        val title: String,
        val progress: List<String>,
        val running: Boolean,
        val ok: Boolean = false,
        val rebootOnSuccess: Boolean = false,
    )

    /**
     * Null means no operation to show. dismissOp and the initial value both leave it null.
     */
    private val _op = MutableStateFlow<OpState?>(null)
    val op: StateFlow<OpState?> = _op.asStateFlow()

    /**
     * Shows R.string.mirror_locked_setup until the first card list is mapped. With
     * WhileSubscribed, the mapping runs only while something collects it.
     */
    val mirrorLockReason = _cards
        .map(::mirrorLockReasonForCards)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), R.string.mirror_locked_setup)

    // 更新服务的状态
    val update: StateFlow<UpdateDecision> = UpdateService.app
    val updateStage = UpdateService.stage
    val updateProgress = UpdateService.progress
    val updateError = UpdateService.error
    val releases: StateFlow<List<ReleaseNote>> = UpdateService.releases

    // 在线检查进行中
    val checking = UpdateService.checking

    /**
     * 一轮健康检查：先合并快卡片，再在后台跑 root 与完整检查，最后重算更新信息。
     */
    suspend fun computeAll() {
        // The whole round runs inside HealthCheckRounds.track, which is what refresh waits on
        // through awaitIdle before provisioning.
        HealthCheckRounds.track {
            val roundStart = SystemClock.elapsedRealtime()

            // ① 先合并快卡片，不等待完整检查
            _cards.value = mergeQuickCards(_cards.value, CheckEngine.quickCards(getApplication()))
            val quickMs = SystemClock.elapsedRealtime() - roundStart

            // ② 再在后台跑 root 和完整检查，并记录各段耗时
            _cards.value = withContext(Dispatchers.Default) {
                val rootStart = SystemClock.elapsedRealtime()
                Su.ensureRoot()
                // Root time only. The report time logged below is the time since root finished,
                // which is the elapsed time minus rootMs.
                val rootMs = SystemClock.elapsedRealtime() - rootStart

                val list = CheckEngine.runAll(getApplication())
                KmLog.i(
                    "KM_Home", "health check round: started ${roundStart - android.os.Process.getStartElapsedRealtime()}ms after process start; quick=${quickMs}ms root=${rootMs}ms report=${SystemClock.elapsedRealtime() - rootStart - rootMs}ms total=${SystemClock.elapsedRealtime() - roundStart}ms",
                )
                list
            }

            // If the Android Auto card is still CHECKING, replace it with the scanned
            // result without resetting the other cards.
            if (_cards.value.any { it.id == CheckId.ANDROID_AUTO && it.status == CheckStatus.CHECKING }) {
                _cards.value = mergeQuickCards(
                    _cards.value,
                    listOf(CheckEngine.androidAutoCardScanned(getApplication())),
                )
            }
            // Recompute update info once the round has finished.
            UpdateService.recompute(getApplication())
        }
    }

    /**
     * After the round, awaitIdle also waits for rounds started elsewhere before the launcher is
     * provisioned with the tag "after-health-check".
     */
    fun refresh() {
        viewModelScope.launch {
            computeAll()
            withContext(Dispatchers.Default) {
                HealthCheckRounds.awaitIdle()
                LauncherProvisioner.ensure(getApplication(), "after-health-check")
            }
        }
    }

    fun checkUpdates() {
        viewModelScope.launch { UpdateService.checkOnline(getApplication()) }
    }

    fun startUpdate() {
        viewModelScope.launch { UpdateService.startUpdate(getApplication()) }
    }

    fun dismissUpdate() {
        UpdateService.dismiss(getApplication())
    }

    /**
     * Returns at once while a recheck is running, so repeated taps do not start overlapping
     * rounds.
     */
    fun retryRoot() {
        if (_recheckInProgress.value) return
        viewModelScope.launch {
            _recheckInProgress.value = true
            try {
                // If the round takes longer than RECHECK_TIMEOUT_MS, withTimeout cancels it. The
                // finally block clears the flag on success, timeout or error alike.
                withTimeout(RECHECK_TIMEOUT_MS) { computeAll() }
            } finally {
                _recheckInProgress.value = false
            }
        }
    }

    /** 重新启动应用进程，以便拿到新的 root 授权。 */
    fun restartApp(reopenMirrorDetail: Boolean = true) {
        val ctx = getApplication<Application>()
        // NEW_TASK and CLEAR_TASK start the launch activity in a fresh task. The extra tells the
        // new launch whether to reopen the mirror detail. With no launch intent, the method logs
        // and returns without restarting.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ?.putExtra(EXTRA_REOPEN_MIRROR_DETAIL, reopenMirrorDetail)
            ?: run {
                KmLog.w("KM_Home", "restartApp: no launch intent, abort")
                return
            }
        KmLog.i("KM_Home", "restartApp: relaunching fresh process to pick up root grant")
        try {
            ctx.startActivity(intent)
            // Exiting the process after startActivity means the relaunched activity comes up in a
            // new process. If startActivity throws, the exit is never reached and the app keeps
            // running.
            Runtime.getRuntime().exit(0)
        } catch (e: Exception) {
            KmLog.w("KM_Home", "restartApp: startActivity failed, staying put", e)
        }
    }

    /** 同一时间只跑一个操作，进度写入 op 状态 */
    private fun runOp(
        title: String,
        action: SetupAction,
        rebootOnSuccess: Boolean = false,
        block: (report: (String) -> Unit) -> OutcomeFields,
    ) {
        // The check happens before launching, and a second request while an operation runs is
        // dropped silently.
        if (_op.value?.running == true) return
        viewModelScope.launch {
            // Each operation starts with an empty progress list. It gets a fresh id that links its
            // started and completed telemetry events.
            _op.value = OpState(title, emptyList(), running = true, rebootOnSuccess = rebootOnSuccess)
            val operationId = operationIds.next()
            ProductTelemetry.tryRecord(ProductEvent.SetupOperationStarted(action.wire, operationId))
            val started = SystemClock.elapsedRealtime()
            val outcome = withContext(Dispatchers.Default) {
                try {
                    // The report callback appends one line to the current progress. If op has been
                    // cleared to null, the copy yields null and the line is lost.
                    block { s ->
                        val cur = _op.value
                        _op.value = cur?.copy(progress = cur.progress + s)
                    }
                } catch (error: Throwable) {
                    KmLog.e("KM_Home", "operation failed: ${action.wire}", error)
                    val current = _op.value
                    _op.value = current?.copy(progress = current.progress + (error.message ?: error.javaClass.simpleName))
                    OutcomeFields(
                        "failure",
                        failedStep = null,
                        reasonCode = "unknown",
                    )
                }
            }
            ProductTelemetry.tryRecord(
                ProductEvent.SetupOperationCompleted(
                    action.wire,
                    operationId,
                    outcome.outcome,
                    outcome.failedStep,
                    outcome.reasonCode,
                    SystemClock.elapsedRealtime() - started,
                ),
            )
            // ok is true only when the outcome string is exactly "success". Any other value shows
            // as a failure.
            val finished = _op.value
            _op.value = finished?.copy(
                running = false,
                ok = outcome.outcome == "success",
            )
            // Refreshing after every operation, successful or not, re-runs the health checks so
            // the cards match the device.
            refresh()
        }
    }

    fun installAndroidAuto() = runOp(str(R.string.op_install_aa_title), SetupAction.INSTALL_ANDROID_AUTO) { report ->
        val ok = ApkInstaller.installAa(getApplication(), CompatMatrix.installTargetMajor() ?: "16.7", report)
        if (ok) report(str(R.string.detail_aa_firstrun))
        booleanFieldsOf(ok)
    }

    fun alignAndroidAuto() = runOp(str(R.string.op_downgrade_aa_title), SetupAction.ALIGN_ANDROID_AUTO) { report ->
        val ok = ApkInstaller.alignAaToLatestSupported(getApplication(), report)
        if (ok) report(str(R.string.detail_aa_firstrun))
        booleanFieldsOf(ok)
    }

    fun switchToRecommendedRuntime() =
        runOp(str(R.string.op_switch_runtime_title), SetupAction.SWITCH_RUNTIME, rebootOnSuccess = true) { report ->
            val r = ModuleDeployer.switchToRecommendedRuntime(getApplication(), report)
            Telemetry.event("runtime_switch_result", mapOf("success" to r.ok))
            outcomeFieldsOf(r, ModuleDeployer.lastProvisionFailure)
        }

    fun deploy() = runOp(str(R.string.op_deploy_title), SetupAction.DEPLOY, rebootOnSuccess = true) { report ->
        val r = ModuleDeployer.deploy(getApplication(), report)
        Telemetry.event("deploy_result", mapOf("success" to r.ok))
        outcomeFieldsOf(r, ModuleDeployer.lastProvisionFailure)
    }

    /**
     * The reboot event is recorded and flushed before Su.reboot, so it is sent before the device
     * goes down. The returned Job lets the caller wait for or cancel this.
     */
    fun reboot(source: String): Job = viewModelScope.launch(Dispatchers.Default) {
        ProductTelemetry.tryRecord(ProductEvent.RebootRequested(source))
        ProductTelemetry.flushNow()
        Su.reboot()
    }

    /**
     * If op is cleared while an operation is still running, its later progress and final state
     * stay null, because each update copies the current value.
     */
    fun dismissOp() { _op.value = null }

    private fun skeleton(): List<CheckCard> =
        skeletonCards { str(it) }

    private companion object {
        /**
         * 25000 ms, so a recheck round started by retryRoot is cancelled after 25 seconds.
         */
        @Deprecated("Recheck timeout used by retryRoot")
        const val RECHECK_TIMEOUT_MS = 25000L
    }

    /**
     * Seeded with the wall-clock time at construction. It is first read inside runOp's coroutine,
     * after every property has been initialised.
     */
    private val operationIds = OperationIds(System.currentTimeMillis())
}
