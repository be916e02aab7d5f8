/*
 * Turns a control key into commands. While the projection is in the foreground, the key runs at
 * once; otherwise the projection is shown first, and only a Home key is held until
 * onProjectionForeground replays it once. Every method synchronizes on the instance, so the single
 * pending slot is read and written under one lock.
 */
package com.pelrotia.ui.aa

import android.view.KeyEvent

class ProjectionControlCoordinator {
    private var pendingHome: ProjectionControlCommand.Execute? = null

    @Synchronized
    fun onControl(
        projectionForeground: Boolean,
        keyCode: Int,
        requestInitialFocus: Boolean,
    ): List<ProjectionControlCommand> {
        val execute = ProjectionControlCommand.Execute(keyCode, requestInitialFocus)
        return if (projectionForeground) {
            listOf(execute)
        } else {
            // A non-Home key in the background clears any earlier pending Home, so HOME then BACK
            // leaves nothing to replay.
            pendingHome = execute.takeIf { keyCode == KeyEvent.KEYCODE_HOME }
            listOf(ProjectionControlCommand.ShowProjection)
        }
    }

    @Synchronized
    fun onProjectionForeground(): List<ProjectionControlCommand> {
        // Yields at most one command and empties the slot, so a second call returns an empty list.
        val command = pendingHome?.let(::listOf).orEmpty()
        pendingHome = null
        return command
    }

    @Synchronized
    fun onProjectionSessionEnded() {
        pendingHome = null
    }
}
