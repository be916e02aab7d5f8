package com.pelrotia.engine

import android.os.DeadObjectException

/**
 * Default failure handler; it drops the exception.
 */
internal inline fun ignoreDeliveryFailure(target: Any, exception: Throwable) = Unit

/**
 * Delivers to [target] if it is non-null and reports whether the delivery
 * succeeded; a failure is handed to [onFailure] instead of being thrown.
 */
internal inline fun <T : Any> deliverExactly(
    target: T?,
    deliver: (T) -> Unit,
    onFailure: (T, Throwable) -> Unit = ::ignoreDeliveryFailure,
): Boolean {
    // A null target returns false without calling onFailure.
    val value = target ?: return false
    return try {
        deliver(value)
        true
    } catch (exception: Throwable) {
        onFailure(value, exception)
        false
    }
}

/**
 * A failed callback invalidates the service when its binder is dead or the
 * failure is a [DeadObjectException].
 */
internal fun shouldInvalidateMirrorService(binderAlive: Boolean, failure: Throwable): Boolean =
    !binderAlive || failure is android.os.DeadObjectException
