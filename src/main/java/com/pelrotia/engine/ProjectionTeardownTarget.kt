package com.pelrotia.engine

internal enum class ProjectionTeardownTarget {
    NONE,
    ADAPTER_ONLY,
    WINDOW,
}
