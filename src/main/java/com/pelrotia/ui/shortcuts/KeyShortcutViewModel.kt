/*
 * Keeps the key-shortcut state in one state flow, kept in step with two content providers: one
 * observer on the shortcut state and projection session URIs triggers refresh, which reads both
 * off the main thread and merges through mergeKeyShortcutRefresh so an older read cannot roll back
 * a newer config or acknowledged revision. Rule and route edits go through save, which runs a
 * repository transform and publishes the local outcome. After a successful write it launches
 * settleHotApply to get the saved revision acknowledged live, or to fall back to a planned
 * gearhead action. The saving flag admits one save at a time, and hotApplyJob holds only the
 * latest settle job.
 */
package com.pelrotia.ui.shortcuts

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelrotia.config.GearheadRefreshFlag
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.input.KeyDefaultRoute
import com.pelrotia.coreapi.input.KeyShortcutConfig
import com.pelrotia.coreapi.input.KeyShortcutRule
import com.pelrotia.deploy.MirrorEngineControl
import com.pelrotia.license.ProductShapeSync
import com.pelrotia.license.ProjectionSessionProvider
import com.pelrotia.shortcuts.KeyLearningResult
import com.pelrotia.shortcuts.KeyShortcutHotApplyAction
import com.pelrotia.shortcuts.KeyShortcutProvider
import com.pelrotia.shortcuts.KeyShortcutRepository
import com.pelrotia.shortcuts.KeyShortcutSaveResult
import com.pelrotia.shortcuts.awaitKeyShortcutAcknowledgement
import com.pelrotia.shortcuts.planKeyShortcutHotApply
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Combines a provider read with the current state: hotAppliedRevision only rises, projection and
 * learning come from the read, and saving and lastSave stay as they are. Example: an in-flight
 * marker of 5 with a read acknowledging 5 gives hotRevision 5; 5 < 5 fails, so the marker clears,
 * while an acknowledgement of 4 keeps the marker at 5.
 */
fun mergeKeyShortcutRefresh(
    current: KeyShortcutUiState,
    refreshed: KeyShortcutRefresh,
): KeyShortcutUiState {
    // Keep whichever config has the newer revision.
    val config = if (refreshed.config.revision >= current.config.revision) {
        refreshed.config
    } else {
        current.config
    }
    // A failed provider read yields -1, which the max ignores, so an unreachable provider never
    // lowers the acknowledged revision.
    val hotRevision = maxOf(current.hotAppliedRevision, refreshed.hotAppliedRevision)
    // Learning support is recomputed from the merged config revision and merged acknowledged
    // revision, not from the raw refreshed values.
    return current.copy(
        config = config,
        projectionConnected = refreshed.projectionConnected,
        learningSupported = canLearnCarKey(
            refreshed.projectionConnected,
            config.revision,
            hotRevision,
        ),
        learning = refreshed.learning,
        hotAppliedRevision = hotRevision,
        // An in-flight apply is dropped once an equal or newer revision has been applied.
        hotApplyInFlightRevision = current.hotApplyInFlightRevision
            ?.takeIf { hotRevision < it },
    )
}

class KeyShortcutViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val resolver = application.contentResolver
    private val repository = KeyShortcutRepository.create(application)
    /**
     * Holds the latest settle job only: save cancels the previous job before starting another, and
     * onCleared cancels it.
     */
    private var hotApplyJob: Job? = null
    /**
     * Seeded from the repository at construction so rules show before the first refresh completes;
     * the other fields start at their defaults.
     */
    private val _state = MutableStateFlow(
        KeyShortcutUiState(
            config = repository.load(),
        ),
    )
    val state: StateFlow<KeyShortcutUiState> = _state.asStateFlow()

    /**
     * One observer serves both URIs and runs on the main looper. Each change launches a separate
     * refresh, and the merge reconciles their results.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            refresh()
        }
    }

    init {
        // notifyForDescendants is false, so only changes to these exact URIs trigger a refresh.
        resolver.registerContentObserver(KeyShortcutProvider.STATE_URI, false, observer)
        resolver.registerContentObserver(ProjectionSessionProvider.SESSION_URI, false, observer)
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val next = withContext(Dispatchers.IO) {
                // A provider that throws or is missing leaves this null, and every field read from
                // it below then falls back to its default.
                val shortcutState = runCatching {
                    resolver.call(
                        KeyShortcutProvider.STATE_URI,
                        "get_state",
                        null,
                        null,
                    )
                }.getOrNull()
                val projectionState = runCatching {
                    resolver.call(
                        ProjectionSessionProvider.SESSION_URI,
                        "get",
                        null,
                        null,
                    )
                }.getOrNull()
                // A missing or unrecognised result name becomes CANCELLED.
                val learningResult = shortcutState
                    ?.getString("learning_result")
                    ?.let { name -> KeyLearningResult.entries.firstOrNull { it.name == name } }
                    ?: KeyLearningResult.CANCELLED
                // keyCode is null only when the bundle lacks key_code, because getInt alone would
                // report 0 for an absent key; the acknowledged revision defaults to -1.
                KeyShortcutRefresh(
                    config = repository.load(),
                    projectionConnected = projectionState
                        ?.getBoolean("active", false)
                        ?: false,
                    learning = KeyShortcutLearningUi(
                        active = shortcutState?.getBoolean(
                            "learning_active",
                            false,
                        ) ?: false,
                        nonce = shortcutState?.getString("nonce"),
                        expiresAtElapsedMs = shortcutState
                            ?.getLong("expiry_elapsed", 0L)
                            ?: 0L,
                        keyCode = shortcutState
                            ?.takeIf { it.containsKey("key_code") }
                            ?.getInt("key_code"),
                        existingRule = shortcutState
                            ?.getBoolean("existing_rule", false)
                            ?: false,
                        result = learningResult,
                    ),
                    hotAppliedRevision = shortcutState
                        ?.getLong("ack_revision", -1L)
                        ?: -1L,
                )
            }
            // Merged on the main dispatcher against the state as it is now, so a config saved
            // during the read survives if its revision is higher.
            _state.value = mergeKeyShortcutRefresh(_state.value, next)
        }
    }

    fun saveRule(
        rule: KeyShortcutRule,
        replacingKeyCode: Int? = null,
        onComplete: (KeyShortcutSaveResult) -> Unit = {},
    ) {
        // A key code that canCreateCarKeyRule rejects is reported as not saved, with the current
        // config, without touching the repository or the saving flag.
        if (!canCreateCarKeyRule(rule.keyCode)) {
            onComplete(KeyShortcutSaveResult(_state.value.config, localSaved = false, rootBackupSaved = false))
            return
        }
        save(transform = { current -> replaceShortcutRule(current, rule, replacingKeyCode) }, onComplete = onComplete)
    }

    fun deleteRule(
        keyCode: Int,
        onComplete: (KeyShortcutSaveResult) -> Unit = {},
    ) {
        // Drops every rule bound to keyCode, not just the first.
        save(transform = { current -> current.copy(rules = current.rules.filterNot { it.keyCode == keyCode }) }, onComplete = onComplete)
    }

    fun setDefaultRoute(route: KeyDefaultRoute) {
        // Passes no completion callback, so the outcome shows only through config and lastSave.
        save(transform = { current -> current.copy(defaultRoute = route) })
    }

    fun clearSaveMessage() {
        _state.value = _state.value.copy(lastSave = null)
    }

    /**
     * Only asks the provider to start. The reply is ignored and errors are swallowed, so learning
     * progress reaches the state only through a later refresh.
     */
    fun beginLearning() {
        if (!_state.value.learningSupported) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { resolver.call(KeyShortcutProvider.STATE_URI, "begin_learning", null, null) }
        }
    }

    /**
     * Unlike beginLearning, this is not gated on learningSupported.
     */
    fun cancelLearning() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { resolver.call(KeyShortcutProvider.STATE_URI, "cancel_learning", null, null) }
        }
    }

    private fun save(
        transform: (KeyShortcutConfig) -> KeyShortcutConfig,
        onComplete: (KeyShortcutSaveResult) -> Unit = {},
    ) {
        // While a save runs, further saves are dropped and their onComplete is never called.
        if (_state.value.saving) return
        // Clearing lastSave hides the previous outcome while this one runs.
        _state.value = _state.value.copy(saving = true, lastSave = null)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { repository.update(transform) }
            // After a failed local write, the config is reloaded from the repository rather than
            // taken from the result.
            val config = if (result.localSaved) result.config else repository.load()
            val projectionConnected = _state.value.projectionConnected
            val waitForLiveAcknowledgement = result.localSaved && projectionConnected
            // Example: saving revision 7 while connected sets lastSave to null and the in-flight
            // marker to 7. While disconnected, lastSave shows at once and the marker clears. A
            // failed write shows lastSave and leaves any earlier marker in place.
            _state.value = _state.value.copy(
                config = config,
                learningSupported = canLearnCarKey(
                    projectionConnected = projectionConnected,
                    configRevision = config.revision,
                    acknowledgedRevision = _state.value.hotAppliedRevision,
                ),
                saving = false,
                lastSave = result.takeUnless { waitForLiveAcknowledgement },
                hotApplyInFlightRevision = when {
                    waitForLiveAcknowledgement -> result.config.revision
                    result.localSaved -> null
                    else -> _state.value.hotApplyInFlightRevision
                },
            )
            // onComplete sees only the local outcome; live acknowledgement settles afterwards.
            onComplete(result)
            if (result.localSaved) {
                hotApplyJob?.cancel()
                hotApplyJob = viewModelScope.launch {
                    // When the message was held back above, finishHotApply publishes it once the
                    // apply settles.
                    settleHotApply(result, announceFinalResult = waitForLiveAcknowledgement)
                }
            }
        }
    }

    private suspend fun settleHotApply(
        result: KeyShortcutSaveResult,
        announceFinalResult: Boolean,
    ) {
        val savedRevision = result.config.revision
        // The helper gets the saved revision, HOT_APPLY_ATTEMPTS, a change notification on the
        // state URI, a fixed wait and an acknowledgement reader; a returned revision at or above
        // the saved one skips the fallback below.
        val acknowledgedRevision = awaitKeyShortcutAcknowledgement(
            savedRevision = savedRevision,
            attempts = HOT_APPLY_ATTEMPTS,
            notifyChange = {
                withContext(Dispatchers.IO) {
                    resolver.notifyChange(KeyShortcutProvider.STATE_URI, null)
                }
            },
            waitForObserver = { delay(HOT_APPLY_RETRY_INTERVAL_MS) },
            readAcknowledgedRevision = { readHotAppliedRevision() },
        )
        if (acknowledgedRevision >= savedRevision) {
            finishHotApply(result, acknowledgedRevision, announceFinalResult)
            refresh()
            return
        }
        val app = getApplication<Application>().applicationContext
        withContext(Dispatchers.IO) {
            // Otherwise planKeyShortcutHotApply picks the fallback from both revisions and from
            // whether a car session is live.
            when (
                planKeyShortcutHotApply(
                    savedRevision = savedRevision,
                    acknowledgedRevision = acknowledgedRevision,
                    carSessionLive = MirrorEngineControl.isCarSessionLive(),
                )
            ) {
                KeyShortcutHotApplyAction.NONE -> Unit
                KeyShortcutHotApplyAction.DEFER_GEARHEAD_REFRESH -> {
                    // Only stores the deferred-refresh flag; the log level records whether storing
                    // it worked.
                    val deferred = GearheadRefreshFlag.set(app, true)
                    if (deferred) {
                        KmLog.i(
                            TAG,
                            "shortcut revision $savedRevision was not acknowledged during a live car " +
                                "session; deferred gearhead refresh",
                        )
                    } else {
                        KmLog.w(
                            TAG,
                            "shortcut revision $savedRevision is pending but the deferred gearhead " +
                                "refresh flag could not be saved",
                        )
                    }
                }
                KeyShortcutHotApplyAction.RESTART_IDLE_GEARHEAD -> {
                    // A successful restart marks the product shape settled; a failed one falls
                    // back to the deferred-refresh flag.
                    if (MirrorEngineControl.restartGearhead()) {
                        ProductShapeSync.markSettled(app)
                    } else {
                        GearheadRefreshFlag.set(app, true)
                    }
                }
            }
        }
        // Reached after every action, so the in-flight marker clears even without acknowledgement,
        // while hotAppliedRevision keeps its previous maximum.
        finishHotApply(result, acknowledgedRevision, announceFinalResult)
        refresh()
    }

    // Reads the revision the provider has acknowledged; -1 when it cannot be read.
    private suspend fun readHotAppliedRevision(): Long = withContext(Dispatchers.IO) {
        runCatching {
            resolver.call(
                KeyShortcutProvider.STATE_URI,
                "get_state",
                null,
                null,
            )?.getLong("ack_revision", -1L) ?: -1L
        }.getOrDefault(-1L)
    }

    private fun finishHotApply(
        result: KeyShortcutSaveResult,
        acknowledged: Long,
        announceFinalResult: Boolean,
    ) {
        val saved = result.config.revision
        val current = _state.value
        // A newer save has replaced the config, so this outcome is dropped whole and that save's
        // marker and message stay; for example, settling revision 7 while the config is at 8
        // returns here.
        if (current.config.revision != saved) return
        _state.value = current.copy(
            hotAppliedRevision = maxOf(current.hotAppliedRevision, acknowledged),
            hotApplyInFlightRevision = null,
            lastSave = if (announceFinalResult) {
                result
            } else {
                current.lastSave
            },
        )
    }

    override fun onCleared() {
        hotApplyJob?.cancel()
        // The single observer was registered for both URIs, so one call detaches it from both.
        resolver.unregisterContentObserver(observer)
        super.onCleared()
    }

    private companion object {
        const val TAG = "KM_KeyShortcuts"
        /**
         * These are the attempt count and the per-attempt wait passed to
         * awaitKeyShortcutAcknowledgement.
         */
        const val HOT_APPLY_ATTEMPTS = 3
        const val HOT_APPLY_RETRY_INTERVAL_MS = 500L
    }
}
