package com.pelrotia.telemetry.runtime

/** Monotonic and wall clocks behind an interface. */
interface Clocks {
    /** Monotonic clock in milliseconds. */
    fun elapsedMs(): Long

    /** Now (epoch ms). */
    fun wallMs(): Long
}
