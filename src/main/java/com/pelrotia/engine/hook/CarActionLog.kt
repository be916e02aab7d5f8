package com.pelrotia.engine.hook

/**
 * Three logging modes; the enum holds no data or behaviour of its own.
 * Outcome of [decideCarActionLog]; [LOG_LAST] marks the last action that will be logged.
 */
enum class CarActionLog {
    SKIP,
    LOG,
    LOG_LAST,
}
