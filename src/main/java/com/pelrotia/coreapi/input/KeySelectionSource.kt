/*
 * Two values naming how a key selection came about: detected or manual.
 */
package com.pelrotia.coreapi.input

enum class KeySelectionSource {
    DETECTED,
    MANUAL,
}
