package com.pelrotia.coreapi.prefs

/** Read-only preferences with no rows: every getter answers its default. */
object EmptyPrefs : MapPrefs(emptyMap())
