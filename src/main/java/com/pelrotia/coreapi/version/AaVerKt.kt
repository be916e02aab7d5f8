/*
 * Treats an unknown (null) version as projection capable, and otherwise requires 16.7 or later.
 */
@file:JvmName("AaVerKt")

package com.pelrotia.coreapi.version

fun isProjectionCapable(v: AaVer?): Boolean {
    if (v == null) {
        return true
    }
    return v >= AaVer.MIN_PROJECTION
}
