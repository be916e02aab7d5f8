/*
 * Immutable result of one reconcile pass, carrying notes and mismatch text alongside its flags.
 */
package com.pelrotia.config

data class ReconcileOutcome(
    val attempted: Boolean,
    val committed: Boolean,
    val mayRewriteBackupSnapshot: Boolean,
    val notes: List<ReconcileNote>,
    val mismatches: List<String>
) {
    val changed: Boolean get() = attempted && committed

    companion object {
        /**
         * Marked not attempted, so changed stays false even though committed is true.
         */
        val NOTHING = ReconcileOutcome(false, true, false, emptyList(), emptyList())
    }
}
