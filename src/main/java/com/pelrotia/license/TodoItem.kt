package com.pelrotia.license

/** A single todo row of the given [kind]. */
data class TodoItem(val kind: TodoKind)
