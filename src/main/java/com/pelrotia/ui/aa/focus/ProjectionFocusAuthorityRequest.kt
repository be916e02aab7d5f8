/*
 * Pairs a focus authority with the input session it belongs to.
 */
package com.pelrotia.ui.aa.focus

import com.pelrotia.coreapi.ui.ProjectionFocusAuthority

data class ProjectionFocusAuthorityRequest(
    val authority: ProjectionFocusAuthority,
    val inputSession: Long,
)
