/*
 * Base for hooks: each supplies a log tag and an init entry point.
 */
package com.pelrotia.engine.hook

import de.robv.android.xposed.callbacks.XC_LoadPackage

abstract class BaseHook {

    var isInit: Boolean = false

    abstract val tagName: String

    abstract fun init(lpparam: XC_LoadPackage.LoadPackageParam)

}
