/*
 * Immutable pair of a key code and its meta state.
 */
package com.pelrotia.ui.aa

data class ProjectedKeySpec(val keyCode: Int, val metaState: Int)
