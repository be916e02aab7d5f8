/*
 * Routes key-shortcut actions either to an attached projection control or to a shell executor. A
 * projection is attached or swapped through the two attach methods and kept in a volatile field.
 * Each projection action reads that field once, checks readiness, then calls the control, and
 * reports false on any absence, unreadiness or exception. Shell commands never touch the
 * projection; the executor's accept or reject decision maps to ACCEPTED or BUSY.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyGesture
import com.pelrotia.engine.IMirrorManager

class AndroidKeyShortcutBackend(
    private val shell: KeyShortcutShellExecutor = KeyShortcutShellExecutor(),
) : KeyShortcutActionBackend {
    /**
     * Null means nothing is attached, so every projection action returns false until an attach
     * call supplies a control.
     */
    @Volatile private var projection: ProjectionShortcutControl? = null

    // Runs the action only on an attached, ready projection; any thrown error counts as failure.
    private fun withReadyProjection(action: (ProjectionShortcutControl) -> Unit): Boolean {
        // Read into a local so a concurrent attach cannot swap the control between the readiness
        // check and the action.
        val current = projection ?: return false
        if (runCatching { current.isReady }.getOrDefault(false).not()) return false
        return runCatching { action(current) }.isSuccess
    }

    /**
     * Unlike withReadyProjection, the action's own Boolean is the result; a false return and a
     * thrown error both yield false.
     */
    private fun withReadyProjectionResult(action: (ProjectionShortcutControl) -> Boolean): Boolean {
        val current = projection ?: return false
        if (runCatching { current.isReady }.getOrDefault(false).not()) return false
        return runCatching { action(current) }.getOrDefault(false)
    }

    internal fun attachProjection(manager: IMirrorManager?) {
        // A null manager detaches the projection; otherwise the manager is wrapped in the
        // binder-backed control.
        projection = manager?.let(::BinderProjectionShortcutControl)
    }

    /**
     * Accepts any ProjectionShortcutControl directly, including null to detach.
     */
    internal fun attachProjectionControl(control: ProjectionShortcutControl?) {
        projection = control
    }

    override fun openHome(): Boolean = withReadyProjection { it.openHome() }

    override fun openRecents(): Boolean = withReadyProjection { it.openRecents() }

    override fun projectionBack(): Boolean = withReadyProjection { it.back() }

    override fun openApp(packageName: String, userId: Int): Boolean =
        withReadyProjectionResult { it.openApp(packageName, userId) }

    override fun bringAppToFront(packageName: String, userId: Int): Boolean =
        withReadyProjectionResult { it.bringAppToFront(packageName, userId) }

    /**
     * Needs no ready projection; a missing control or an exception from isReady both report false.
     */
    override fun getProjectionReady(): Boolean = runCatching { projection?.isReady == true }.getOrDefault(false)

    override fun sendProjectionClick(keyCode: Int): Boolean =
        withReadyProjection { it.pressKey(keyCode) }

    internal fun injectRawKey(
        keyCode: Int,
        action: Int,
        metaState: Int,
        downTime: Long,
        eventTime: Long,
    ): Boolean =
        withReadyProjectionResult { it.injectRawKey(keyCode, action, metaState, downTime, eventTime) }

    override fun runShell(
        keyCode: Int,
        gesture: KeyGesture,
        revision: Long,
        command: String,
    ): KeyShortcutDispatchResult =
        if (shell.tryExecute(keyCode, gesture, revision, command)) {
            KeyShortcutDispatchResult.ACCEPTED
        } else {
            KeyShortcutDispatchResult.BUSY
        }
}
