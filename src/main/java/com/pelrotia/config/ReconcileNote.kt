package com.pelrotia.config

/** Severity of a [ReconcileNote]: INFO is logged with KmLog.i, WARN with KmLog.w. */
enum class NoteLevel { INFO, WARN }

/** One finding of a projection disk reconcile. */
data class ReconcileNote(val level: NoteLevel, val text: String)

/**
 * Result of [reconcileProjectionDisk]: the edits to stage (null value = remove the key), the
 * notes to log, and whether the Basic shadow is armed once the edits land.
 */
data class ProjectionReconcile(
    val edits: Map<String, Any?>,
    val notes: List<ReconcileNote>,
    val startupIsProductWritten: Boolean,
)
