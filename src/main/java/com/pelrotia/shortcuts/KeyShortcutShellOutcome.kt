package com.pelrotia.shortcuts

/** Issue d'une commande shell de raccourci. */
enum class KeyShortcutShellOutcome { SUCCESS, FAILED, TIMEOUT }
