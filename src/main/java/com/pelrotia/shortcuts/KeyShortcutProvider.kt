/*
 * Exposes key-shortcut control to an outside app through ContentProvider.call; the cursor and row
 * entry points do nothing. Every call takes one lock and passes checkCaller, which compares the
 * calling uid with the GEARHEAD_PACKAGE uid and the arg string with the live control token. It is
 * then routed by method name to handlers for learning, action dispatch, raw key injection,
 * projection binder registration, feedback and revision acknowledgement. Handlers look up the
 * caller's revision through configForRevision. Changes are announced on STATE_URI, and shell
 * results re-enter through onShellFinished under the same lock.
 */
package com.pelrotia.shortcuts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.view.KeyEvent

import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.input.KeyDefaultRoute
import com.pelrotia.coreapi.input.KeyGesture
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutCodec
import com.pelrotia.coreapi.input.KeyShortcutConfig
import com.pelrotia.coreapi.input.KeyShortcutContract
import com.pelrotia.coreapi.input.KeyShortcutPolicy
import com.pelrotia.coreapi.input.ProtectedControllerKeys
import com.pelrotia.coreapi.input.ResolvedKeyAction
import com.pelrotia.drivingstate.DrivingStateController
import com.pelrotia.drivingstate.DrivingStateRepository
import com.pelrotia.engine.IMirrorManager
import com.pelrotia.license.ProjectionSessionProvider
import com.pelrotia.shell.ShellFeedbackPresenter

import java.security.MessageDigest

class KeyShortcutProvider : ContentProvider() {

    /**
     * Guards all mutable state below; call() and onShellFinished each hold it for their whole
     * body, so a shell completion never interleaves with a binder call.
     */
    private val lock = Any()
    private val learning = KeyShortcutLearningStore()
    /**
     * Every repository load is recorded here, and configForRevision searches it before falling
     * back to the repository.
     */
    private val configHistory = KeyShortcutConfigHistory()
    private val ackTracker = KeyShortcutAckTracker()
    private val feedback = ShellFeedbackPresenter()
    /**
     * Assigned in onCreate; a call reaching the handlers before onCreate would fail on these
     * lateinit fields.
     */
    private lateinit var repository: KeyShortcutRepository
    private lateinit var backend: AndroidKeyShortcutBackend
    private lateinit var dispatcher: KeyShortcutActionDispatcher
    private var drivingState: DrivingStateController? = null
    /**
     * Last learning result seen; stateBundle compares against it so TIMED_OUT is logged only on
     * the transition into it.
     */
    private var lastLearningResultLogged = KeyLearningResult.CANCELLED
    /**
     * One-shot log flags, each set on the first NO_SESSION or STALE_SESSION call and cleared in
     * checkCaller when a token matches.
     */
    private var staleSessionLogged = false
    private var noSessionLogged = false
    /**
     * Never cleared in this class, so only the first live binder registration in the process sends
     * a state notification.
     */
    private var projectionRecoveryNotified = false

    override fun onCreate(): Boolean {
        val context = checkNotNull(context)
        repository = KeyShortcutRepository.create(context)
        // The executor reports completions back through onShellFinished, which is why that method
        // takes the lock as well.
        val shell = KeyShortcutShellExecutor(::onShellFinished)
        backend = AndroidKeyShortcutBackend(shell)
        dispatcher = KeyShortcutActionDispatcher(backend)
        // Attached right away; it receives the backend and reads its rule lazily through the
        // repository's loadRule.
        drivingState = DrivingStateController(
            context,
            backend,
            DrivingStateRepository.create(context)::loadRule,
        ).also(DrivingStateController::attach)
        // Posted to the main executor rather than sent inline from onCreate.
        context.mainExecutor.execute(::notifyState)
        return true
    }

    /**
     * No cursor access is offered; query returns null and the row methods report zero changes.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = synchronized(lock) {
        // arg is the candidate token. DENY throws back to the binder caller, NO_SESSION and
        // STALE_SESSION answer unavailable without touching state, and only ALLOW reaches the
        // method switch.
        when (checkCaller(method, arg)) {
            KeyShortcutAccess.DENY ->
                throw SecurityException("shortcut provider rejected uid=${Binder.getCallingUid()} method=$method")
            KeyShortcutAccess.NO_SESSION -> {
                // Log the transition once, not once per call.
                if (!noSessionLogged) {
                    noSessionLogged = true
                    KmLog.i(
                        TAG,
                        "$method arrived after the projection session ended -> answering unavailable",
                    )
                }
                resultBundle("unavailable")
            }
            KeyShortcutAccess.STALE_SESSION -> {
                // Logged once per stale period; a later call with a matching token resets the
                // flag.
                if (!staleSessionLogged) {
                    staleSessionLogged = true
                    KmLog.i(
                        TAG,
                        "$method arrived with the previous session's token -> answering unavailable " +
                            "until the caller resyncs",
                    )
                }
                resultBundle("unavailable")
            }
            KeyShortcutAccess.ALLOW -> when (method) {
                "get_state" -> stateBundle()
                "begin_learning" -> {
                    // The caller must echo the returned nonce in report_learned_key for the
                    // learned key to be accepted by learning.report.
                    val session = learning.begin()
                    lastLearningResultLogged = KeyLearningResult.WAITING
                    KmLog.i(TAG, "learning event=START expiresInMs=15000")
                    notifyState()
                    // These puts replace the nonce and expiry that stateBundle read from
                    // learning.state() with the values of the session just begun.
                    stateBundle().apply {
                        putString("nonce", session.nonce)
                        putLong("expiry_elapsed", session.expiresAtElapsedMs)
                    }
                }
                "cancel_learning" -> {
                    learning.cancel()
                    lastLearningResultLogged = KeyLearningResult.CANCELLED
                    KmLog.i(TAG, "learning event=CANCEL")
                    notifyState()
                    stateBundle()
                }
                "report_learned_key" -> reportLearnedKey(extras)
                "dispatch_action" -> dispatchAction(extras)
                "dispatch_raw_key" -> dispatchRawKey(extras)
                "register_projection_control" -> registerProjectionControl(extras)
                "report_feedback" -> reportFeedback(extras)
                "ack_revision" -> acknowledgeRevision(extras)
                else -> throw IllegalArgumentException("unknown shortcut method: $method")
            }
        }
    }

    private fun checkCaller(method: String, candidateToken: String?): KeyShortcutAccess {
        val context = checkNotNull(context)
        val uid = Binder.getCallingUid()
        // If the package is missing, getPackageUid throws and gearhead becomes -1, which no
        // calling uid equals, so trustedCaller is false.
        val gearhead = runCatching {
            context.packageManager.getPackageUid(GEARHEAD_PACKAGE, 0)
        }.getOrDefault(-1)
        val trustedCaller = uid == gearhead
        // Read the live token only for a trusted caller.
        val liveToken = if (trustedCaller) currentControlToken() else null
        val tokenMatches = trustedCaller && tokensEqual(liveToken, candidateToken)
        // A matching call re-arms the one-shot session diagnostics.
        if (tokenMatches) {
            noSessionLogged = false
            staleSessionLogged = false
        }
        // The final access decision is made by KeyShortcutProviderPolicy from the caller uid,
        // method, token match and whether any live token exists.
        return KeyShortcutProviderPolicy(android.os.Process.myUid(), gearhead)
            .decide(uid, method, tokenMatches, liveToken != null)
    }

    /** The live control token, read over ProjectionSessionProvider; null when unavailable. */
    private fun currentControlToken(): String? {
        val context = context ?: return null
        // Any exception from the session provider, or a missing control_token key, yields null.
        return runCatching {
            context.contentResolver
                .call(ProjectionSessionProvider.SESSION_URI, "get", null, null)
                ?.getString("control_token")
        }.getOrNull()
    }

    /**
     * Null on either side is a mismatch, and a candidate outside 16 to 256 characters fails before
     * comparing; a 10-character candidate fails even when it equals the live token.
     */
    private fun tokensEqual(live: String?, candidate: String?): Boolean {
        if (live == null || candidate == null) return false
        // Compare in constant time so the gate does not leak how much of a guess matched.
        return candidate.length in 16..256 &&
            MessageDigest.isEqual(live.toByteArray(), candidate.toByteArray())
    }

    private fun dispatchAction(extras: Bundle?): Bundle {
        // A missing key_code or revision becomes -1; -1 for the key is rejected below, and for the
        // revision it normally leads to stale.
        val keyCode = extras?.getInt("key_code", -1) ?: -1
        val revision = extras?.getLong("revision", -1L) ?: -1L
        val gestureName = extras?.getString("gesture")
        // The gesture string must equal a KeyGesture name exactly, so one that differs only in
        // case is rejected.
        val gesture = KeyGesture.entries.firstOrNull { it.name == gestureName }
            ?: return resultBundle("rejected")
        if (keyCode < 0 || ProtectedControllerKeys.contains(keyCode)) {
            return resultBundle("rejected")
        }
        // Checked after the input checks, so malformed requests answer rejected even when their
        // revision is also out of date.
        val config = configForRevision(revision)
            ?: return resultBundle("stale")
        val result = dispatcher.dispatch(config, keyCode, gesture, revision)
        // Resolved again, after dispatching, for the log line and to choose whether feedback is
        // sent now.
        val resolved = KeyShortcutPolicy.resolve(config, keyCode, gesture)
        KmLog.i(
            TAG,
            "decision keyCode=$keyCode gesture=$gesture revision=$revision " +
                "${resolved.safeActionLogFields()} result=${result.wireName()}",
        )
        // Accepted shell work reports its feedback when it finishes (onShellFinished).
        if (resolved !is ResolvedKeyAction.Execute || resolved.action !is KeyShortcutAction.RunShell ||
            result != KeyShortcutDispatchResult.ACCEPTED
        ) {
            sendFeedback(config, keyCode, result)
        }
        return resultBundle(result.wireName())
    }

    /**
     * Injects unmapped keys straight into projection. It works only when the config routes by
     * default to PROJECTION and no enabled rule claims the key.
     */
    private fun dispatchRawKey(extras: Bundle?): Bundle {
        val keyCode = extras?.getInt("key_code", -1) ?: -1
        val revision = extras?.getLong("revision", -1L) ?: -1L
        val action = extras?.getInt("key_action", -1) ?: -1
        val metaState = extras?.getInt("meta_state", 0) ?: 0
        val downTime = extras?.getLong("down_time", -1L) ?: -1L
        val eventTime = extras?.getLong("event_time", -1L) ?: -1L
        val config = configForRevision(revision) ?: return resultBundle("stale")
        if (config.defaultRoute != KeyDefaultRoute.PROJECTION) {
            return resultBundle("rejected")
        }
        val mappedRule = config.rules.any { it.enabled && it.keyCode == keyCode }
        // An enabled rule for this key means it belongs to dispatch_action, so raw injection
        // refuses it; disabled rules do not block it.
        if (mappedRule) return resultBundle("rejected")
        val actionValid = setOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).contains(action)
        // Times must be ordered: down_time 100 with event_time 90 is rejected, while event_time
        // 100 or later passes; meta_state is passed through unchecked.
        val timingValid = downTime >= 0 && eventTime >= downTime
        if (keyCode < 0 || ProtectedControllerKeys.contains(keyCode) || !actionValid || !timingValid) {
            return resultBundle("rejected")
        }
        // Readiness is checked first, and a failed injection also answers unavailable instead of
        // rejected.
        if (!backend.projectionReady) return resultBundle("unavailable")
        val injected = backend.injectRawKey(keyCode, action, metaState, downTime, eventTime)
        return resultBundle(if (injected) "accepted" else "unavailable")
    }

    private fun registerProjectionControl(extras: Bundle?): Bundle {
        val binder = extras?.getBinder("projection_binder")
        // A missing or dead binder is rejected; a live one replaces the backend's projection
        // interface on every registration.
        if (binder?.isBinderAlive != true) {
            return resultBundle("rejected")
        }
        backend.attachProjection(IMirrorManager.Stub.asInterface(binder))
        // Notify state once, on the first live binder registration.
        if (!projectionRecoveryNotified) {
            projectionRecoveryNotified = true
            notifyState()
        }
        KmLog.i(TAG, "live projection control binder registered")
        return resultBundle("accepted")
    }

    private fun reportFeedback(extras: Bundle?): Bundle {
        val keyCode = extras?.getInt("key_code", -1) ?: -1
        val revision = extras?.getLong("revision", -1L) ?: -1L
        val gestureName = extras?.getString("gesture")
        val gesture = KeyGesture.entries.firstOrNull { it.name == gestureName }
            ?: return resultBundle("rejected")
        val config = configForRevision(revision) ?: return resultBundle("stale")
        // Feedback may be reported only for a key the policy resolves to PassToAndroidAuto; keys
        // this provider executes itself send their own feedback.
        if (KeyShortcutPolicy.resolve(config, keyCode, gesture) != ResolvedKeyAction.PassToAndroidAuto) {
            return resultBundle("rejected")
        }
        sendFeedback(config, keyCode, KeyShortcutDispatchResult.ACCEPTED)
        return resultBundle("accepted")
    }

    private fun reportLearnedKey(extras: Bundle?): Bundle {
        val keyCode = extras?.getInt("key_code", -1) ?: -1
        val nonce = extras?.getString("nonce")
        if (keyCode < 0) return resultBundle("rejected")
        // Re-read the current config.
        val currentConfig = repository.load().also(configHistory::record)
        // Unlike dispatchRawKey, any rule for the key counts as existing here, enabled or not.
        val result = learning.report(
            nonce,
            keyCode,
            ProtectedControllerKeys.contains(keyCode),
            currentConfig.rules.any { it.keyCode == keyCode },
        )
        KmLog.i(
            TAG,
            "learning event=${result.name} keyCode=$keyCode " +
                "protected=${ProtectedControllerKeys.contains(keyCode)} " +
                "existingRule=${currentConfig.rules.any { it.keyCode == keyCode }}",
        )
        lastLearningResultLogged = result
        notifyState()
        return stateBundle().apply { putString("result", result.name) }
    }

    private fun acknowledgeRevision(extras: Bundle?): Bundle {
        val acknowledged = extras?.getLong("revision", -1L) ?: -1L
        val current = repository.load().revision
        // Only the current revision can be acknowledged; an older or newer one answers stale.
        if (acknowledged != current) return resultBundle("stale")
        // Observers are notified only when the tracker reports that its stored revision changed.
        if (ackTracker.acknowledge(acknowledged)) notifyState()
        return resultBundle("accepted")
    }

    private fun resultBundle(result: String): Bundle = Bundle().apply {
        putString("result", result)
    }

    private fun notifyState() {
        // Failures are logged, not thrown, so a failed notification never fails the call that
        // triggered it.
        runCatching {
            requireNotNull(context).contentResolver.notifyChange(STATE_URI, null)
        }.exceptionOrNull()?.let {
            KmLog.w(TAG, "shortcut state notification failed", it)
        }
    }

    private fun sendFeedback(
        config: KeyShortcutConfig,
        keyCode: Int,
        result: KeyShortcutDispatchResult,
    ) {
        // No feedback is shown when the result maps to no feedback kind, or when no rule has this
        // key code; the first matching rule's name is used regardless of gesture or enabled state.
        val kind = keyShortcutFeedbackKind(true, result) ?: return
        val name = config.rules.find { it.keyCode == keyCode }?.displayName ?: return
        feedback.show(
            checkNotNull(context),
            "key:$keyCode",
            name,
            kind,
        )
    }

    /**
     * History first, then the current repository config, returned only if its revision matches. A
     * request for revision 7 when history lacks it and the repository is at 8 records 8 and
     * returns null, so the caller answers stale.
     */
    private fun configForRevision(revision: Long): KeyShortcutConfig? =
        configHistory.find(revision) ?: repository.load().also(configHistory::record).takeIf { it.revision == revision }

    private fun stateBundle(): Bundle {
        // Each state read reloads the repository and records the result in history.
        val current = repository.load().also(configHistory::record)
        val json = KeyShortcutCodec.encode(current.forGearheadWire()) as KeyShortcutCodec.Result.Valid<String>
        val state = learning.state()
        if (state.result == KeyLearningResult.TIMED_OUT &&
            lastLearningResultLogged != KeyLearningResult.TIMED_OUT
        ) {
            KmLog.i(TAG, "learning event=TIMED_OUT")
        }
        lastLearningResultLogged = state.result
        return Bundle().apply {
            putString("config_json", json.value)
            putLong("revision", current.revision)
            putBoolean("learning_active", state.active)
            putString("nonce", state.nonce)
            putLong("expiry_elapsed", state.expiresAtElapsedMs)
            // key_code is omitted when no key has been learned, so readers must treat its absence
            // as none.
            state.keyCode?.let { putInt("key_code", it) }
            putBoolean("existing_rule", state.existingRule)
            putString("learning_result", state.result.name)
            putLong("ack_revision", ackTracker.revision)
        }
    }

    /**
     * Called when shell work finishes, with the key, gesture and revision captured at dispatch
     * time.
     */
    private fun onShellFinished(
        keyCode: Int,
        gesture: KeyGesture,
        revision: Long,
        outcome: KeyShortcutShellOutcome,
        elapsedMs: Long,
    ) = synchronized(lock) {
        // If that revision can no longer be found, the completion is dropped without feedback.
        val config = configForRevision(revision) ?: return@synchronized
        val resolved = KeyShortcutPolicy.resolve(config, keyCode, gesture)
        // The rule may have changed since dispatch; feedback is sent only if it still resolves to
        // a RunShell action.
        if (resolved !is ResolvedKeyAction.Execute || resolved.action !is KeyShortcutAction.RunShell) {
            return@synchronized
        }
        val result = when (outcome) {
            KeyShortcutShellOutcome.SUCCESS -> KeyShortcutDispatchResult.ACCEPTED
            KeyShortcutShellOutcome.TIMEOUT -> KeyShortcutDispatchResult.TIMEOUT
            KeyShortcutShellOutcome.FAILED -> KeyShortcutDispatchResult.FAILED
        }
        KmLog.i(
            TAG,
            "shell shortcut feedback key=$keyCode gesture=$gesture revision=$revision " +
                "result=${result.wireName()} duration=${elapsedMs}ms",
        )
        sendFeedback(config, keyCode, result)
    }

    /**
     * These strings form the result values in answer bundles.
     */
    private fun KeyShortcutDispatchResult.wireName(): String = when (this) {
        KeyShortcutDispatchResult.ACCEPTED -> "accepted"
        KeyShortcutDispatchResult.STALE -> "stale"
        KeyShortcutDispatchResult.UNAVAILABLE -> "unavailable"
        KeyShortcutDispatchResult.REJECTED -> "rejected"
        KeyShortcutDispatchResult.BUSY -> "busy"
        KeyShortcutDispatchResult.TIMEOUT -> "timeout"
        KeyShortcutDispatchResult.FAILED -> "failed"
    }

    companion object {
        private const val TAG = "KM_KeyShortcuts"
        private const val GEARHEAD_PACKAGE = "com.google.android.projection.gearhead"

        val STATE_URI: Uri
            get() = Uri.parse("content://${KeyShortcutContract.authority("com.pelrotia.auto")}/state")
    }
}
