/*
 * Bundles the config, projection connection, learning state and last hot-applied revision into one
 * value.
 */
package com.pelrotia.ui.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutConfig

data class KeyShortcutRefresh(
    val config: KeyShortcutConfig,
    val projectionConnected: Boolean,
    val learning: KeyShortcutLearningUi,
    val hotAppliedRevision: Long,
)
