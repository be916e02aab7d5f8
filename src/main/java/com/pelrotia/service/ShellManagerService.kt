package com.pelrotia.service

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import com.pelrotia.R
import com.pelrotia.config.BasicModePersistence
import com.pelrotia.config.KmConfig
import com.pelrotia.config.ProjectionPrefsXml
import com.pelrotia.config.effectiveProjectionValues
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.CreateVirtualDisplayBefore
import com.pelrotia.coreapi.config.DestroyVirtualDisplayAfter
import com.pelrotia.coreapi.config.MirrorSwitchStateStore
import com.pelrotia.coreapi.prefs.EmptyPrefs
import com.pelrotia.coreapi.prefs.MapPrefs
import com.pelrotia.engine.DeathTrackedSlot
import com.pelrotia.engine.IMirrorManager
import com.pelrotia.license.MirrorSwitchIntent
import com.pelrotia.license.ProductMode
import com.pelrotia.license.ProductModeReader
import com.pelrotia.license.ProductShapeSync
import com.pelrotia.license.ProjectionSessionProvider
import com.pelrotia.shell.ShellFeedbackKind
import com.pelrotia.shell.ShellFeedbackPresenter
import com.topjohnwu.superuser.Shell
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * 按会话冻结投屏配置，并在投屏生命周期中运行可选的 shell hook。
 */
class ShellManagerService : Service() {

    companion object {
        /**
         * The shell hook timeout is 11 000 ms, the bound for both before and after hooks.
         */
        private const val CONFIG_SHELL_TIMEOUT_MS = 11_000L
        const val RESTART_RESERVED_MESSAGE = "KM_RESTART_RESERVED"

        // 经认证 attach 时 provider 返回的会话 epoch；END 时用它避免结束更新的会话。
        private var attachedSessionEpoch: Long? = null

        private val projectionAttachments = ProjectionAttachmentCoordinator()
        private val feedback: ShellFeedbackPresenter = ShellFeedbackPresenter()

        // 串行执行 optional destroy-after hook 的守护线程。
        private val configShellExecutor: ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "km-config-shell").apply { isDaemon = true }
            }

        /**
         * Read by isMirrorEnabledLive and cleared on every accepted attach.
         */
        private val deliberateRefork = AtomicBoolean(false)

        @JvmStatic
        fun armDeliberateRefork() {
            deliberateRefork.set(true)
        }

        @JvmStatic
        fun disarmDeliberateRefork() {
            deliberateRefork.set(false)
        }

        @JvmStatic
        internal fun isDeliberateReforkArmed(): Boolean = deliberateRefork.get()

        @JvmStatic
        fun isProjectionAttached(): Boolean = projectionAttachments.isAttached()

        internal fun reserveGearheadRestartIfDetached(): Closeable? =
            projectionAttachments.reserveRestartIfDetached()
    }

    private lateinit var diskConfig: SharedPreferences

    private val sessionLock = Any()
    private var session: ProjectionSession? = null
    private var endedSessionForAfterHook: ProjectionSession? = null

    data class MirrorManagerPublication(
        val manager: IMirrorManager,
        val binder: IBinder,
    )

    // system_server 发布的 mirror manager；binder 死亡时自动清除。
    private val mirrorManagerPublications = DeathTrackedSlot<MirrorManagerPublication>(
        { publication, onDeath ->
            val recipient = IBinder.DeathRecipient { onDeath() }
            publication.binder.linkToDeath(recipient, 0)
            /**
             * runCatching keeps release from throwing if the unlink fails.
             */
            Closeable { runCatching { publication.binder.unlinkToDeath(recipient, 0) } }
        },
        { publication -> publication.binder.isBinderAlive },
        { resident, disappeared -> resident.binder === disappeared.binder },
        {
            KmLog.w("KM_ShellManager", "published mirror manager died; broker publication cleared")
        },
    )

    private fun currentPublishedMirrorManager(): IMirrorManager? = mirrorManagerPublications.current()?.manager

    private fun replacePublishedMirrorManager(manager: IMirrorManager) {
        val publication = MirrorManagerPublication(manager, manager.asBinder())
        // replace returns false when the binder is already dead. The check then throws back to
        // system_server instead of storing a dead manager.
        check(mirrorManagerPublications.replace(publication)) { "published mirror binder was already dead" }
    }

    private fun clearPublishedMirrorManager(): Boolean {
        return mirrorManagerPublications.clear()
    }

    private val stub: IShellManager.Stub = object : IShellManager.Stub() {

        override fun createVirtualDisplayBefore(): Boolean {
            val transition = runCatching {
                projectionAttachments.attachLegacy {
                    // The return value is discarded. The call freezes the config snapshot before
                    // the provider session is ensured.
                    currentSession()
                    ensureProjectionSession()
                    // Cleared as part of attach, so an armed refork lasts only until the next
                    // attach.
                    deliberateRefork.set(false)
                }
            }.getOrElse { e ->
                KmLog.w("KM_ShellManager", "legacy before hook skipped: attachment setup failed", e)
                // Every path returns true, so a hook or attachment problem never stops the virtual
                // display from being created.
                return true
            }
            if (!transition.accepted) {
                KmLog.w(
                    "KM_ShellManager",
                    "legacy before hook skipped: gearhead restart owns the detached boundary; mixed-version display may retry after reboot",
                )
                return true
            }
            val command = runCatching {
                CreateVirtualDisplayBefore.get(currentSession().prefs)
            }.getOrElse { e ->
                showProjectionCommandToast(
                    ProjectionCommandPhase.BEFORE,
                    projectionCommandExecution(TimedHookOutcome.FAILED),
                )
                if (transition.counted) {
                    KmLog.w("KM_ShellManager", "legacy before hook skipped: config read failed", e)
                } else {
                    KmLog.w(
                        "KM_ShellManager",
                        "optional before hook config read failed; continuing with projection anyway",
                        e,
                    )
                }
                return true
            }
            if (transition.counted) {
                // 已计数的 legacy attach 不能在此执行非空 hook。
                if (!command.isNullOrBlank()) {
                    KmLog.w(
                        "KM_ShellManager",
                        "legacy before hook skipped: non-empty hook requires the v2 off-main handshake; reboot to finish the update",
                    )
                    showProjectionCommandToast(
                        ProjectionCommandPhase.BEFORE,
                        projectionCommandExecution(TimedHookOutcome.FAILED),
                    )
                    return true
                }
                KmLog.i("KM_ShellManager", "legacy projection attached: count=${transition.total}")
                return true
            }
            if (!command.isNullOrBlank()) {
                // The before hook runs on the binder thread and can block it for up to
                // CONFIG_SHELL_TIMEOUT_MS (11 s).
                val execution = execConfigShell(command)
                showProjectionCommandToast(ProjectionCommandPhase.BEFORE, execution)
                if (execution.outcome != TimedHookOutcome.SUCCEEDED) {
                    KmLog.w(
                        "KM_ShellManager",
                        "optional before hook failed or timed out; continuing with projection anyway",
                    )
                }
            }
            return true
        }

        override fun destroyVirtualDisplayAfter(): Boolean {
            // The snapshot is taken before the detach below, so the after-hook command comes from
            // the session this projection froze. If it ran later, it would fall back to the
            // ended-session copy.
            val command = runCatching { destroyCommandsSnapshot() }
                .onFailure { e ->
                    KmLog.w("KM_ShellManager", "destroy-after snapshot failed", e)
                    showProjectionCommandToast(
                        ProjectionCommandPhase.AFTER,
                        projectionCommandExecution(TimedHookOutcome.FAILED),
                    )
                }.getOrNull()
            projectionAttachments.detachLegacy {
                finishProjectionSession("legacy-destroy-after")
            }
            // Returns true once the hook is queued, not when it finishes. It returns false only
            // when scheduling throws.
            return launchConfigShell(command)
        }

        override fun getMirrorManager(): IMirrorManager? {
            val uid = Binder.getCallingUid()
            // Narrower than onTransact: system_server passes that filter but cannot fetch the
            // manager.
            if (uid != Process.myUid()) {
                throw SecurityException("only this app may acquire the mirror manager (uid=$uid)")
            }
            return currentPublishedMirrorManager()
        }

        override fun publishMirrorManager(manager: IMirrorManager): Boolean {
            val uid = Binder.getCallingUid()
            // Only the system uid may publish; this app's own uid is rejected here.
            if (uid != Process.SYSTEM_UID) {
                throw SecurityException("only system_server may publish the mirror manager (uid=$uid)")
            }
            replacePublishedMirrorManager(manager)
            KmLog.i("KM_ShellManager", "mirror manager published by system_server")
            return true
        }

        override fun projectionAttached() {
            val transition = projectionAttachments.attachExplicit {
                currentSession()
                ensureProjectionSession()
                deliberateRefork.set(false)
            }
            if (transition.accepted) {
                KmLog.i("KM_ShellManager", "authenticated projection attached: count=${transition.total}")
            } else {
                // The message starts with RESTART_RESERVED_MESSAGE so callers can tell this
                // rejection from other failures and retry the attach.
                error("$RESTART_RESERVED_MESSAGE: gearhead restart owns the detached projection boundary; retry attach")
            }
        }

        override fun projectionDetached() {
            val transition = projectionAttachments.detachExplicit {
                finishProjectionSession("last-adapter-detached")
            }
            KmLog.i("KM_ShellManager", "authenticated projection detached: count=${transition.remaining}")
        }

        override fun getProjectionConfigXml(): String =
            runCatching { currentSession().xml }
                .onFailure { e -> KmLog.w("KM_ShellManager", "getProjectionConfigXml: serialize failed", e) }
                .getOrNull().orEmpty()

        override fun getProjectionWallpaper(): ParcelFileDescriptor? {
            val session = currentSession()
            val file = ProjectionWallpaperStore.resolveActiveFile(this@ShellManagerService, session.prefs)
                ?: return null
            return runCatching {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }.onFailure { e ->
                KmLog.w("KM_ShellManager",
                    "getProjectionWallpaper: open failed for $file \u2014 silently falling back to phone wallpaper",
                    e)
            }.getOrNull()
        }

        override fun isMirrorEnabledLive(): Boolean =
            runCatching {
                MirrorSwitchIntent.canKeepAliveFrozenSession(
                    isDeliberateReforkArmed(),
                    currentSession().mirrorSwitchRevision,
                    MirrorSwitchStateStore.read(diskConfig).revision,
                )
            }.onFailure { e ->
                KmLog.w("KM_ShellManager", "isMirrorEnabledLive: read failed - reporting unknown to the caller", e)
            }.getOrElse { e -> throw mirrorSwitchUnknown(e) }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            val uid = Binder.getCallingUid()
            // 仅接受 system_server 与本应用自身的调用。
            if (uid != Process.SYSTEM_UID && uid != Process.myUid()) {
                // Returning false reports the transaction as unhandled, without reaching any
                // method.
                KmLog.w("KM_ShellManager",
                    "rejecting IShellManager call from uid=$uid (only system_server + self allowed)")
                return false
            }
            return super.onTransact(code, data, reply, flags)
        }

        /**
         * 以 sticky broadcast 把投屏 focus 状态发布给 KM Launcher。
         */
        override fun publishProjectionFocusState(barHasFocus: Boolean, focusAccent: Int) {
            runCatching {
                // A sticky broadcast keeps the last focus state, so a receiver registering later
                // still gets it.
                this@ShellManagerService.sendStickyBroadcast(
                    Intent("com.pelrotia.action.PROJECTION_FOCUS").apply {
                        // Only dynamically registered receivers get this; manifest receivers are
                        // not started.
                        addFlags(
                            Intent.FLAG_RECEIVER_REGISTERED_ONLY or
                                Intent.FLAG_RECEIVER_FOREGROUND,
                        )
                        putExtra("bar_has_focus", barHasFocus)
                        putExtra("focus_state_replay", true)
                        // An accent of 0 means none, so the extra is left out entirely.
                        if (focusAccent != 0) {
                            putExtra("focus_accent", focusAccent)
                        }
                    },
                )
            }.onFailure { reason ->
                KmLog.w("KM_ShellManager",
                    "could not publish projection focus state to KM Launcher; its focus ring keeps the previous value until the next ownership change", reason)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = stub

    override fun onCreate() {
        super.onCreate()
        diskConfig = KmConfig.projectionPrefs(this)
    }

    override fun onDestroy() {
        // The manager is dropped before attachments are cleared and the session ends.
        clearPublishedMirrorManager()
        val clearedAttachments = projectionAttachments.clear {
            finishProjectionSession("shell-manager-destroyed")
        }
        // A result of 0 means no attachment was cleared here, so the provider session is not
        // ended.
        if (clearedAttachments == 0) {
            KmLog.i("KM_ShellManager", "service destroyed with no projection attached -> the provider session is left to whoever began it")
        }
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning false means onRebind is never called on later binds.
        return false
    }

    private fun currentSession(): ProjectionSession {
        synchronized(sessionLock) {
            val mode = ProductModeReader.fromContext(this)
            session?.let { current ->
                if (canReuseFrozenSession(current.mode, mode)) return current
                KmLog.i("KM_ShellManager",
                    "product mode changed ${current.mode::class.java.simpleName} -> ${mode::class.java.simpleName}; re-freezing projection config")
            }
            // The freeze runs under sessionLock, so concurrent callers get one shared snapshot
            // instead of freezing twice.
            return freezeSession(mode).also { session = it }
        }
    }

    private fun ensureProjectionSession() {
        // 以本进程身份调用 provider。
        val identity = Binder.clearCallingIdentity()
        try {
            val ensured = runCatching {
                contentResolver.call(ProjectionSessionProvider.SESSION_URI, "ensure_begin", "authenticated-system-attachment", null)
                    ?: error("projection session provider returned no ensure state")
            }
            ensured.onSuccess { state ->
                if (state.getBoolean("active", false)) {
                    val epoch = state.getLong("epoch")
                    // attachedSessionEpoch lives in the companion and is not guarded by
                    // sessionLock.
                    attachedSessionEpoch = epoch
                    KmLog.i("KM_ShellManager", "projection provider session $epoch ensured at authenticated attachment")
                } else {
                    attachedSessionEpoch = null
                    KmLog.w("KM_ShellManager", "projection provider ensure remained inactive -> paid features fail closed")
                }
            }
            ensured.exceptionOrNull()?.let {
                attachedSessionEpoch = null
                KmLog.w("KM_ShellManager", "projection provider ensure failed -> paid features fail closed", it)
            }
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
    }

    private fun finishProjectionSession(reason: String) {
        // The local session is cleared first, so later config reads re-freeze. The ended copy
        // stays available for one destroy-after read.
        clearSession()
        // The epoch is read and cleared before the provider call. A second finish therefore sends
        // a null epoch and cannot end a session by a stale number.
        val epoch = attachedSessionEpoch
        attachedSessionEpoch = null
        val identity = Binder.clearCallingIdentity()
        try {
            runCatching {
                val reply = contentResolver.call(
                    ProjectionSessionProvider.SESSION_URI, "end", reason,
                    epoch?.let { Bundle().apply { putLong("epoch", it) } },
                )
                    ?: error("projection session provider returned no END state")
                val terminalEpoch = reply.getLong("epoch")
                // 会话已被更新的会话取代时，END 不影响新会话。
                if (epoch != null && terminalEpoch != epoch) {
                    KmLog.i("KM_ShellManager",
                        "projection session $epoch was already superseded by session $terminalEpoch -> END left the newer one alone ($reason)")
                } else {
                    // getBoolean defaults to true here, so a reply missing "active" or
                    // "advanced_allowed" counts as still active and fails the check.
                    check(!reply.getBoolean("active", true)) { "projection session provider END remained active" }
                    check(!reply.getBoolean("advanced_allowed", true)) {
                        "projection session provider END retained advanced capability"
                    }
                    check(reply.getString("control_token") == null) {
                        "projection session provider END retained its control token"
                    }
                }
            }.onFailure {
                // Failures are only logged; the local session is already cleared either way.
                KmLog.w("KM_ShellManager", "projection session END failed closed ($reason)", it)
            }
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
        // Runs whether END succeeded or not.
        ProductShapeSync.settle(applicationContext)
    }

    private fun clearSession() {
        synchronized(sessionLock) {
            session?.let { endedSessionForAfterHook = it }
            session = null
        }
    }

    private fun freezeSession(mode: ProductMode): ProjectionSession {
        BasicModePersistence.apply(this, mode)
        // The revision is captured at freeze time. isMirrorEnabledLive later compares it with the
        // revision on disk.
        val mirrorSwitchRevision = MirrorSwitchStateStore.read(diskConfig).revision
        val values = effectiveProjectionValues(diskConfig.all, mode)
        val xml = ProjectionPrefsXml.serialize(values)
        // If the XML does not parse back, hooks read from EmptyPrefs and see no command.
        val prefs = (MapPrefs.fromXml(xml) ?: EmptyPrefs)
        KmLog.i("KM_ShellManager", "projection session frozen: ${mode::class.java.simpleName}, ${values.size} config entries")
        return ProjectionSession(mode, values, xml, prefs, mirrorSwitchRevision)
    }

    private fun destroyCommandsSnapshot(): String? {
        // 优先使用当前会话，否则使用刚结束的会话（仅消费一次）。
        val sessionPrefs = synchronized(sessionLock) {
            // The ended session is consumed here, so a second destroy-after with no live session
            // gets no command.
            session?.prefs ?: endedSessionForAfterHook?.let { endedSessionForAfterHook = null; it.prefs }
        } ?: run {
            KmLog.w("KM_ShellManager", "destroy-after has no frozen session snapshot; skipping optional hook")
            return null
        }
        return DestroyVirtualDisplayAfter.get(sessionPrefs)
    }

    private fun launchConfigShell(command: String?): Boolean {
        if (command.isNullOrBlank()) return true
        return runCatching {
            // The single daemon thread runs after-hooks one at a time and does not keep the
            // process alive.
            configShellExecutor.execute {
                val execution = execConfigShell(command)
                showProjectionCommandToast(ProjectionCommandPhase.AFTER, execution)
                if (execution.outcome != TimedHookOutcome.SUCCEEDED) {
                    KmLog.w("KM_ShellManager", "optional destroy-after hook did not complete successfully")
                }
            }
            true
        }.onFailure { e ->
            KmLog.w("KM_ShellManager", "optional destroy-after hook could not be scheduled", e)
            showProjectionCommandToast(
                ProjectionCommandPhase.AFTER,
                projectionCommandExecution(TimedHookOutcome.FAILED),
            )
        }.getOrDefault(false)
    }

    private fun execConfigShell(command: String): ProjectionCommandExecution {
        // A blank command counts as success without starting a shell.
        if (command.isBlank()) return projectionCommandExecution(TimedHookOutcome.SUCCEEDED)
        val startedAt = SystemClock.elapsedRealtime()
        val err = ArrayList<String>()
        val future = runCatching {
            Shell.getShell()
                .newJob()
                .add(boundedConfigShellCommand(command))
                .to(ArrayList(), err)
                .enqueue()
        }.onFailure { e ->
            KmLog.w("KM_ShellManager", "optional projection shell hook could not start", e)
        }.getOrNull() ?: return projectionCommandExecution(TimedHookOutcome.FAILED)
        var result: Shell.Result? = null
        // On timeout the lambda never runs, so result stays null and the exit code is reported as
        // unknown.
        val outcome = awaitHookFuture(future, CONFIG_SHELL_TIMEOUT_MS) { captured ->
            result = captured
            captured.isSuccess
        }
        // Elapsed time counts from before the job was queued, so it includes waiting for the
        // shell.
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        val resolvedOutcome = classifyConfigShellOutcome(outcome, result?.code, elapsedMs)
        val execution = projectionCommandExecution(resolvedOutcome, result?.code, err)

        // 可选 hook 失败不阻塞投屏，只记录日志。
        when (resolvedOutcome) {
            TimedHookOutcome.SUCCEEDED -> Unit
            TimedHookOutcome.FAILED -> KmLog.w(
                "KM_ShellManager",
                "optional projection shell hook failed after ${elapsedMs}ms exit=${execution.exitCode ?: "unknown"}",
            )
            TimedHookOutcome.TIMED_OUT -> {
                KmLog.w(
                    "KM_ShellManager",
                    "optional projection shell transport exceeded ${CONFIG_SHELL_TIMEOUT_MS}ms (${elapsedMs}ms) and was cancelled"
                )
            }
        }

        return execution
    }

    private fun showProjectionCommandToast(
        phase: ProjectionCommandPhase,
        execution: ProjectionCommandExecution,
    ) {
        feedback.show(
            applicationContext,
            "mirror:${phase.name.lowercase()}",
            getString(
                when (phase) {
                    ProjectionCommandPhase.BEFORE -> R.string.set_exec_before
                    ProjectionCommandPhase.AFTER -> R.string.set_exec_after
                },
            ),
            when (execution.outcome) {
                TimedHookOutcome.SUCCEEDED -> ShellFeedbackKind.PERFORMED
                TimedHookOutcome.FAILED -> ShellFeedbackKind.FAILED
                TimedHookOutcome.TIMED_OUT -> ShellFeedbackKind.TIMEOUT
            },
            execution.exitCode,
            execution.errorSummary,
        )
    }

    /**
     * 一次投屏会话冻结的配置快照。
     */
    data class ProjectionSession(
        val mode: ProductMode,
        val values: Map<String, Any?>,
        val xml: String,
        val prefs: SharedPreferences,
        val mirrorSwitchRevision: Long,
    )
}
