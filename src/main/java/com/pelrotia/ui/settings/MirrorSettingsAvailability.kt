package com.pelrotia.ui.settings

/**
 * Enabled state of the settings master switch and of the settings that depend on it.
 */
data class MirrorSettingsAvailability(
    val masterSwitchEnabled: Boolean,
    val dependentSettingsEnabled: Boolean,
)
