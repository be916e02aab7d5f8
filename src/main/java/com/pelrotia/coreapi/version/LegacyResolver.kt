/*
 * Adapts an AaHook to HookResolver with a range starting at AaVer.MIN and a null end, passing
 * resolve, apply and needsDexKit straight through to the wrapped hook.
 */
package com.pelrotia.coreapi.version

import android.content.SharedPreferences
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.luckypray.dexkit.DexKitBridge

class LegacyResolver(
    private val hook: AaHook,
) : HookResolver {

    override val range = AaRange(AaVer.MIN, null)

    @Throws(NoSuchMethodException::class)
    override fun resolve(bridge: DexKitBridge, lpparam: XC_LoadPackage.LoadPackageParam) {
        hook.loadDexClass(bridge, lpparam)
    }

    override val needsDexKit: Boolean
        get() = hook.needsDexKit

    override fun apply(config: SharedPreferences, lpparam: XC_LoadPackage.LoadPackageParam) {
        hook.hook(config, lpparam)
    }
}
