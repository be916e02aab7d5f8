package com.pelrotia.service

/** Distinguishes a completed command from a wedged one when a bounded wait elapses. */
internal enum class TimedHookOutcome { SUCCEEDED, FAILED, TIMED_OUT }
