package com.pelrotia.coreapi.version

import android.content.SharedPreferences
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.luckypray.dexkit.DexKitBridge

/** Installs a hook on the AA versions of [range]: resolve (DexKit, when needed) then apply. */
interface HookResolver {
    val range: AaRange
    val needsDexKit: Boolean

    @Throws(NoSuchMethodException::class)
    fun resolve(bridge: DexKitBridge, lpparam: XC_LoadPackage.LoadPackageParam)

    fun apply(config: SharedPreferences, lpparam: XC_LoadPackage.LoadPackageParam)
}
