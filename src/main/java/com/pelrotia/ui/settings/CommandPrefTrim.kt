/*
 * Normalizes a command preference value by stripping leading and trailing whitespace.
 */
package com.pelrotia.ui.settings

internal val CommandPrefTrim: (String) -> String = String::trim
