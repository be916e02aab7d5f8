package com.pelrotia.coreapi

import android.util.Log

/** The module's logging front: every process (app, system_server, gearhead) logs through android.util.Log. */
object KmLog {
    @JvmStatic fun v(tag: String, msg: String) { Log.v(tag, msg) }
    @JvmStatic fun d(tag: String, msg: String) { Log.d(tag, msg) }
    @JvmStatic fun i(tag: String, msg: String) { Log.i(tag, msg) }

    @JvmStatic @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t) }

    @JvmStatic @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
}
