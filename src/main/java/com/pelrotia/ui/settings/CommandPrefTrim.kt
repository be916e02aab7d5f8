package com.pelrotia.ui.settings

/**
 * Strips only outer whitespace, so " a b " becomes "a b".
 */
private val CommandPrefTrim: (String) -> String = String::trim
