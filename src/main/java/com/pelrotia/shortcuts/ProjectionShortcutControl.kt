/*
 * Declares the projection operations that shortcut actions call. Only isReady, bringAppToFront,
 * openApp and injectRawKey declare RemoteException.
 */
package com.pelrotia.shortcuts

import android.os.RemoteException

/** Actions de projection utilisées par les raccourcis clavier. */
interface ProjectionShortcutControl {
    @get:Throws(RemoteException::class)
    val isReady: Boolean

    fun back()

    fun openHome()

    fun openRecents()

    @Throws(RemoteException::class)
    fun bringAppToFront(
        packageName: String,
        userId: Int,
    ): Boolean

    @Throws(RemoteException::class)
    fun openApp(
        packageName: String,
        userId: Int,
    ): Boolean

    @Throws(RemoteException::class)
    fun injectRawKey(
        keyCode: Int,
        action: Int,
        metaState: Int,
        downTime: Long,
        eventTime: Long,
    ): Boolean

    fun pressKey(keyCode: Int)
}
