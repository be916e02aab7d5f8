/*
 * Tri-state verdict on whether the gearhead half answered this boot; UNKNOWN covers missing
 * evidence.
 */
package com.pelrotia.deploy

enum class GearheadHalf {
    SEEN,
    MISSING,
    UNKNOWN,
}
