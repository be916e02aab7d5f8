/*
 * Pairs the new snapshot with whether record changed the mode.
 */
package com.pelrotia.ui.aa

internal data class ProjectionInputUpdate(
    val snapshot: ProjectionInputSnapshot,
    val changed: Boolean
)
