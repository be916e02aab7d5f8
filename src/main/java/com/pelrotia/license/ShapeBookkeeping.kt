package com.pelrotia.license

/** Shape-change bookkeeping: the recorded marker and the pending flag. */
data class ShapeBookkeeping(val marker: String?, val pending: Boolean?)
