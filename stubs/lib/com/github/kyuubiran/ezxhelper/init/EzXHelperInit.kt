/*
 * Stand-in for EzXHelper 1.x (an Xposed helper library, not served): the members the module calls.
 * initHandleLoadPackage keeps the hooked package's class loader for the utils' lookups.
 * addModuleAssetPath adds the module APK, whose path the Xposed host hands over at zygote start on a
 * device, to a host's Resources; with no Xposed host there is no module path, and it adds nothing.
 */
package com.github.kyuubiran.ezxhelper.init

import android.content.res.Resources
import de.robv.android.xposed.callbacks.XC_LoadPackage

object EzXHelperInit {
    fun initHandleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        InitFields.ezXClassLoader = lpparam.classLoader
    }

    @Suppress("UNUSED_PARAMETER")
    fun addModuleAssetPath(resources: Resources) {
    }
}

object InitFields {
    lateinit var ezXClassLoader: ClassLoader
}
