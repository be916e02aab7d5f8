package com.pelrotia.coreapi.version

/** AA versions from [min] up to [max] inclusive; a null [max] leaves the range open above. */
data class AaRange(val min: AaVer, val max: AaVer?) {
    operator fun contains(v: AaVer): Boolean = v >= min && (max == null || v <= max)
}
