package com.pelrotia.ui.settings

import com.pelrotia.coreapi.config.Cfg

/**
 * Validates a stored package setting. A blank row falls back to the cfg's default, or to the
 * configured startup app when the cfg has none (home follows startup). Our own launcher counts as
 * available before it is installed, since it is provisioned on demand; any other package that can
 * no longer be launched resets to the fallback and is reported unavailable.
 */
fun resolvePackagePrefSelection(
    config: Cfg<String?>,
    stored: String?,
    configuredStartup: String?,
    launcherPkg: String,
    isAvailable: (String) -> Boolean,
): PackagePrefSelection {
    val fallback = config.default ?: configuredStartup
    val value = stored?.trim()?.takeIf { it.isNotEmpty() }
        ?: return PackagePrefSelection(fallback, resetToDefault = true)
    if (value == launcherPkg || isAvailable(value)) return PackagePrefSelection(value, resetToDefault = false)
    return PackagePrefSelection(fallback, resetToDefault = true, unavailable = true)
}
