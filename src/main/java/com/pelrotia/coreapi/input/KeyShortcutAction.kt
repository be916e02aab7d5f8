package com.pelrotia.coreapi.input

/** What to do when a key shortcut is pressed. */
sealed interface KeyShortcutAction {
    /**
     * Data objects print their own name from toString.
     */
    data object OpenHome : KeyShortcutAction
    data object OpenRecents : KeyShortcutAction
    data object AndroidAuto : KeyShortcutAction
    data object Projection : KeyShortcutAction

    /** Send a back key to the projection. */
    data object ProjectionBack : KeyShortcutAction

    data object InheritDefault : KeyShortcutAction
    /**
     * Equality covers both fields, so one package under two userId values gives two distinct
     * actions.
     */
    data class OpenApp(val packageName: String, val userId: Int) : KeyShortcutAction
    data class RunShell(val command: String) : KeyShortcutAction

    /** Bring the given app of the given user to the front. */
    data class BringAppToFront(val packageName: String, val userId: Int) : KeyShortcutAction
}
