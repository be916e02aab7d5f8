/*
 * Login flow states: idle, busy, or one of three phases that each carry an Int msgRes for their
 * message.
 */
package com.pelrotia.ui.license

sealed interface LoginPhase {
    data object Idle : LoginPhase

    data object Busy : LoginPhase

    data class NeedTransfer(val msgRes: Int) : LoginPhase

    data class Transferring(val msgRes: Int) : LoginPhase

    data class Failed(val msgRes: Int) : LoginPhase
}
