/*
 * Binds resolvePackagePrefSelection to the device: resolve forwards the config, the stored and
 * configured startup values, a fixed launcher package name, and a check that asks the deploy layer
 * whether a package is launchable.
 */
package com.pelrotia.ui.settings

import android.content.Context
import com.pelrotia.coreapi.config.Cfg

/** Platform lookups for [resolvePackagePrefSelection]. */
internal object PackagePrefSelectionLookup {
    fun isLaunchTargetAvailable(context: Context, packageName: String): Boolean =
        com.pelrotia.deploy.isLaunchTargetAvailable(context, packageName)

    fun resolve(
        config: Cfg<String?>,
        stored: String?,
        configuredStartup: String?,
        context: Context,
    ): PackagePrefSelection = resolvePackagePrefSelection(
        config,
        stored,
        configuredStartup,
        "com.pelrotia.launcher",
        { packageName ->
            isLaunchTargetAvailable(context, packageName)
        },
    )
}
