package com.pelrotia.ui.settings

import androidx.annotation.StringRes

import com.pelrotia.R
import com.pelrotia.license.AccountAction
import com.pelrotia.license.LicenseUiState
import com.pelrotia.license.accountAction

/** The mirroring feature's master gate, evaluated as one ordered decision. */
sealed interface MirrorGate {
    /** Nothing gates the feature. */
    object Open : MirrorGate

    /** Mirroring is off. [reason] is a string resource explaining why. */
    data class Locked(@StringRes val reason: Int) : MirrorGate

    companion object {
        /**
         * The environment reason wins first, then the account state; with no account
         * action pending, a missing core key still locks the feature.
         */
        fun evaluate(
            envReason: Int?,
            license: LicenseUiState,
            coreKeyMissing: Boolean,
        ): MirrorGate {
            // An environment reason locks the feature even when the account also needs sign-in or
            // renewal.
            if (envReason != null) return Locked(envReason)
            // This `when` has no `else`, so adding an AccountAction value stops compilation until
            // it is handled here.
            return when (license.accountAction()) {
                AccountAction.SIGN_IN ->
                    Locked(R.string.mirror_locked_login)

                AccountAction.RENEW ->
                    Locked(R.string.mirror_locked_expired)

                // A missing core key with no pending account action shows the same message as
                // SIGN_IN.
                AccountAction.NONE ->
                    if (coreKeyMissing) Locked(R.string.mirror_locked_login) else Open
            }
        }
    }
}

/** Projects the gate onto how the settings UI behaves. */
internal fun MirrorGate.settingsAvailability(mirrorEnabled: Boolean) =
    MirrorSettingsAvailability(
        this is MirrorGate.Open,
        dependentSettingsEnabled = this is MirrorGate.Open && mirrorEnabled,
    )
