/*
 * Outcome of a config update: the config now in effect, which of the two saves succeeded, and the
 * rejection reason, if any.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutConfig

data class KeyShortcutSaveResult(
    val config: KeyShortcutConfig,
    val localSaved: Boolean,
    val rootBackupSaved: Boolean,
    val validationError: String? = null,
)
