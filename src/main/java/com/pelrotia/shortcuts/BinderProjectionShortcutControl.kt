/*
 * Adapts an IMirrorManager to the projection shortcut interface by forwarding each call
 * one-to-one. Readiness is read from the manager on every access rather than cached. Only openApp,
 * bringAppToFront and injectRawKey return the manager's Boolean.
 */
package com.pelrotia.shortcuts

import com.pelrotia.engine.IMirrorManager

class BinderProjectionShortcutControl(
    private val mirror: IMirrorManager,
) : ProjectionShortcutControl {
    override val isReady: Boolean
        get() = mirror.isProjectionReady

    override fun back() = mirror.handleBack()

    override fun openHome() = mirror.handleHome()

    override fun openRecents() = mirror.toggleRecentsForNavigation()

    override fun openApp(packageName: String, userId: Int): Boolean =
        mirror.openShortcutApp(packageName, userId)

    override fun bringAppToFront(packageName: String, userId: Int): Boolean =
        mirror.bringShortcutAppToFront(packageName, userId)

    /**
     * Returns nothing, so callers can judge success only by whether an exception is thrown.
     */
    override fun pressKey(keyCode: Int) {
        mirror.pressKey(keyCode)
    }

    override fun injectRawKey(
        keyCode: Int,
        action: Int,
        metaState: Int,
        downTime: Long,
        eventTime: Long,
    ): Boolean = mirror.injectKeyEvent(keyCode, action, metaState, downTime, eventTime)
}
