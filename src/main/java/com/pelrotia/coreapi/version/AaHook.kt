/*
 * Base class for hooks aimed at the gearhead processes named in the companion. Each hook is keyed
 * by tagName and is exposed as a HookComponent with a single LegacyResolver that calls back into
 * it. Subclasses implement hook, and may override loadDexClass to look up classes through DexKit,
 * or set needsDexKit to false.
 */
package com.pelrotia.coreapi.version

import android.content.SharedPreferences
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.luckypray.dexkit.DexKitBridge

abstract class AaHook : HookComponent {
    companion object {
        const val processMain = "com.google.android.projection.gearhead"
        const val processProjection = "com.google.android.projection.gearhead:projection"
        const val processCar = "com.google.android.projection.gearhead:car"
    }

    abstract val tagName: String
    override val id: String get() = tagName

    open val needsDexKit: Boolean get() = true

    abstract fun hook(
        config: SharedPreferences,
        lpparam: XC_LoadPackage.LoadPackageParam,
    )

    override val resolvers: List<HookResolver>
        get() = listOf(LegacyResolver(this))

    @Throws(NoSuchMethodException::class)
    open fun loadDexClass(bridge: DexKitBridge, lpparam: XC_LoadPackage.LoadPackageParam) {
    }
}
