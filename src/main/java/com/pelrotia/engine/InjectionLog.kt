package com.pelrotia.engine

import com.pelrotia.coreapi.KmLog

/**
 * Engine logging facade over km-coreapi [KmLog].
 */
internal fun log(tag: String, message: String) = KmLog.i(tag, message)

/** Logs at ERROR with the throwable when one is given, otherwise at INFO. */
internal fun log(tag: String, message: String, t: Throwable?) {
    // Passing a throwable raises the line to ERROR; null keeps it at INFO.
    if (t != null) {
        KmLog.e(tag, message, t)
        return
    }
    KmLog.i(tag, message)
}
internal fun logd(tag: String, message: String) = KmLog.d(tag, message)
/**
 * The throwable defaults to null, so callers may omit it.
 */
internal fun logw(tag: String, message: String, t: Throwable? = null) = KmLog.w(tag, message, t)
internal fun loge(tag: String, message: String, t: Throwable? = null) = KmLog.e(tag, message, t)
internal fun logv(tag: String, message: String) = KmLog.v(tag, message)
