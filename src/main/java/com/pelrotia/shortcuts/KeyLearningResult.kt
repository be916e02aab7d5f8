/*
 * Outcomes a key-learning attempt can report, including the still-waiting state.
 */
package com.pelrotia.shortcuts

enum class KeyLearningResult {
    WAITING,
    LEARNED,
    PROTECTED,
    TIMED_OUT,
    CANCELLED,
    STALE,
}
