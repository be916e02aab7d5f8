package com.pelrotia.ui.settings

/**
 * Result of validating a package-backed setting.
 */
data class PackagePrefSelection(
    val value: String?,
    val resetToDefault: Boolean,
    val unavailable: Boolean = false,
)
