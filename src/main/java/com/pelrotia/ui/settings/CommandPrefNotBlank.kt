/*
 * Accepts a command preference value only if it has non-whitespace characters.
 */
package com.pelrotia.ui.settings

internal val CommandPrefNotBlank: (String) -> Boolean = { it.isNotBlank() }
