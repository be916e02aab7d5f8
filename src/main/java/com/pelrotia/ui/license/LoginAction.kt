/*
 * Events a login screen can emit: show a given phase, close, or open the subscription screen.
 */
package com.pelrotia.ui.license

sealed interface LoginAction {
    data class Show(val phase: LoginPhase) : LoginAction

    data object Close : LoginAction
    data object OpenSubscription : LoginAction
}
