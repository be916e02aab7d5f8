/*
 * Stand-in for EzXHelper 1.x (an Xposed helper library, not served): the members the module calls.
 * initHandleLoadPackage keeps the hooked package's class loader for the utils' lookups.
 * addModuleAssetPath adds the module APK, set by initZygote/setModulePath on a device, to a host's
 * Resources; with no module path (no Xposed host) it does nothing.
 */
package com.github.kyuubiran.ezxhelper.init

import android.content.res.Resources
import de.robv.android.xposed.callbacks.XC_LoadPackage

object EzXHelperInit {
    @JvmStatic
    var modulePath: String? = null
        private set

    fun setModulePath(path: String) {
        modulePath = path
    }

    fun initHandleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        InitFields.ezXClassLoader = lpparam.classLoader
    }

    fun addModuleAssetPath(resources: Resources) {
        val path = modulePath ?: return
        resources.assets.javaClass.getMethod("addAssetPath", String::class.java).invoke(resources.assets, path)
    }
}

object InitFields {
    lateinit var ezXClassLoader: ClassLoader
}
