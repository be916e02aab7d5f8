package com.pelrotia.engine.hook

/**
 * Three logging modes; the enum holds no data or behaviour of its own.
 */
enum class CarActionLog {
    SKIP,
    LOG,
    LOG_LAST,
}
