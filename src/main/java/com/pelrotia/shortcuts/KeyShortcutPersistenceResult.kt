/*
 * Records separately whether the local save and the root backup save succeeded.
 */
package com.pelrotia.shortcuts

data class KeyShortcutPersistenceResult(
    val localSaved: Boolean,
    val rootBackupSaved: Boolean
)
