/*
 * A single-method callback for focus publications, written as a fun interface so a lambda can
 * implement it.
 */
package com.pelrotia.ui.aa.focus

internal fun interface ProjectionFocusSink {
    fun publish(publication: ProjectionFocusPublication)
}
