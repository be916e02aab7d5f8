/*
 * Loads and saves the key shortcut config as raw text through injected read and persist functions,
 * with the codec validating in both directions. update reads the current config, bumps its
 * revision, applies the caller's transform, encodes and persists it, then notifies onSaved. create
 * wires these functions to the KmConfig store.
 */
package com.pelrotia.shortcuts

import android.content.Context
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.config.KeyShortcutsJson
import com.pelrotia.coreapi.input.KeyShortcutCodec
import com.pelrotia.coreapi.input.KeyShortcutConfig

class KeyShortcutRepository(
    private val readRaw: () -> String?,
    private val persistRaw: (String) -> KeyShortcutPersistenceResult,
    private val onSaved: (revision: Long) -> Unit = {},
) {
    // Anything the codec reports as Invalid falls back to a default KeyShortcutConfig, so callers
    // always get a config.
    fun load(): KeyShortcutConfig =
        when (val decoded = KeyShortcutCodec.decode(readRaw())) {
            is KeyShortcutCodec.Result.Valid -> decoded.value
            is KeyShortcutCodec.Result.Invalid -> KeyShortcutConfig()
        }

    // Serializes load-transform-persist on this instance so two updates cannot both read the same
    // revision.
    @Synchronized
    fun update(transform: (KeyShortcutConfig) -> KeyShortcutConfig): KeyShortcutSaveResult {
        val current = load()
        // Revision 4 becomes 5. Long.MAX_VALUE is rejected before transform runs.
        val nextRevision =
            runCatching { Math.addExact(current.revision, 1L) }.getOrElse {
                return rejected(current, "revision overflow")
            }
        // The schema version and revision are set after the transform, so the transform cannot
        // override them.
        val transformed =
            transform(current).copy(
                schemaVersion = 1,
                revision = nextRevision,
            )
        return when (val encoded = KeyShortcutCodec.encode(transformed)) {
            is KeyShortcutCodec.Result.Invalid -> rejected(current, encoded.reason)
            is KeyShortcutCodec.Result.Valid -> {
                val persisted = persistRaw(encoded.value)
                // A failed local save returns the previous config without a validationError, and
                // onSaved is not called.
                if (!persisted.localSaved) {
                    return KeyShortcutSaveResult(
                        config = current,
                        localSaved = false,
                        rootBackupSaved = false,
                    )
                }
                onSaved(transformed.revision)
                // The returned rules are sorted by keyCode, while the persisted text keeps the
                // transform's order.
                KeyShortcutSaveResult(
                    config = transformed.copy(rules = transformed.rules.sortedBy { it.keyCode }),
                    localSaved = true,
                    rootBackupSaved = persisted.rootBackupSaved,
                )
            }
        }
    }

    private fun rejected(
        current: KeyShortcutConfig,
        error: String,
    ) = KeyShortcutSaveResult(current, localSaved = false, rootBackupSaved = false, error)

    companion object {
        // The stored lambdas capture the application context, not the one passed in.
        fun create(context: Context, onSaved: (revision: Long) -> Unit = {}): KeyShortcutRepository {
            val app = context.applicationContext
            return KeyShortcutRepository(
                readRaw = { KmConfig.get(app, KeyShortcutsJson) },
                persistRaw = { raw ->
                    val result = KmConfig.setAndBackupBlocking(app, KeyShortcutsJson, raw)
                    KeyShortcutPersistenceResult(result.localSaved, result.rootBackupSaved)
                },
                onSaved = onSaved,
            )
        }
    }
}
