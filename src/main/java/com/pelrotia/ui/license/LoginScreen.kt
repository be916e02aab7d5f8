/*
 * Renders the sign-in screen, where one button starts license sign-in or moves the license to this
 * device through LicenseController and then reacts to the returned LicenseState. The branching
 * lives in three pure functions. initialLoginPhaseFor picks the starting phase.
 * loginActionForResult turns a result into closing the screen, opening the subscription screen or
 * showing a new phase. loginPresentationFor turns a phase into title, message and privacy-note
 * flag. The Composable holds one mutable phase; every assignment recomposes the screen, which
 * derives its presentation again. The phase moves to Busy or Transferring before each call is
 * launched, so a spinner replaces the button while the call runs.
 */
package com.pelrotia.ui.license

import android.app.Activity
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrotia.R
import com.pelrotia.license.GateReason
import com.pelrotia.license.LicenseController
import com.pelrotia.license.LicenseState
import com.pelrotia.license.LicenseUiState
import com.pelrotia.ui.components.KmAppLogo
import com.pelrotia.ui.components.KmScaffold
import kotlinx.coroutines.launch

/**
 * The in-app sign-in screen.
 *
 * [initialLoginPhaseFor]/[loginPresentationFor] hold the branching; the Composable only drives it.
 */
@Composable
fun LoginScreen(
    controller: LicenseController,
    activity: Activity,
    initialState: LicenseUiState = LicenseUiState.SignedOut,
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
) {
    // Start in the phase matching the current state (WrongDevice goes straight to the transfer offer).
    val initialPhase = initialLoginPhaseFor(initialState)
    // Keyed on initialPhase, so the phase resets only when a new initialState maps to a different
    // starting phase. Any state other than WrongDevice maps to Idle and keeps the current phase.
    var phase by remember(initialPhase) { mutableStateOf(initialPhase) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, so title and hero message always follow the latest phase.
    val p = loginPresentationFor(phase)

    // Close and OpenSubscription leave phase untouched and hand control to the caller's navigation
    // callbacks. Only Show changes what this screen displays.
    fun handle(result: LicenseState) {
        when (val action = loginActionForResult(result)) {
            LoginAction.Close -> onBack()
            LoginAction.OpenSubscription -> onOpenSubscription()
            is LoginAction.Show -> phase = action.phase
        }
    }

    fun startSignIn() {
        // Setting Busy first removes the sign-in button from the layout, so a second tap cannot
        // start another call while this one is running.
        phase = LoginPhase.Busy
        // The scope belongs to this composition, so leaving the screen cancels a pending call and
        // handle is never reached.
        scope.launch { handle(controller.signInActivate(activity)) }
    }

    KmScaffold.Sub(stringResource(p.titleRes), onBack = onBack) { inner ->
        Column(
            modifier = Modifier.padding(inner).fillMaxSize().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The two weights split the free vertical space 0.7 to 1. With 170dp free, 70dp goes
            // above the logo block and 100dp below it, which sits the block above centre.
            Spacer(Modifier.weight(0.7f))
            KmAppLogo(size = 80.dp)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(p.heroMessageRes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            // Inline error message above the button.
            (phase as? LoginPhase.Failed)?.let {
                Text(
                    stringResource(it.msgRes),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
            }
            // From NeedTransfer the button switches to Transferring with the same msgRes, so the
            // hero message stays the same while the transfer runs.
            when (val ph = phase) {
                is LoginPhase.NeedTransfer -> Button(
                    onClick = {
                        phase = LoginPhase.Transferring(ph.msgRes)
                        scope.launch { handle(controller.transfer(activity)) }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text(stringResource(R.string.login_transfer_here)) }
                // The spinner box has the same 52dp height as the buttons, so switching to and
                // from the busy phases does not shift the layout.
                LoginPhase.Busy, is LoginPhase.Transferring -> Box(
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }
                else -> { // Idle / Failed
                    // Covers Idle and Failed. From Failed a tap retries sign-in, and the switch to
                    // Busy also hides the inline error.
                    Button(
                        onClick = { startSignIn() },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            // Platform drawable with no content description, because the text
                            // label beside it already names the action.
                            Icon(painterResource(android.R.drawable.ic_menu_myplaces), contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.login_with_google))
                        }
                    }
                }
            }
            // True only for Idle, Busy and Failed, so the transfer phases never show the note.
            if (p.showPrivacyNote) {
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.login_why),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

// ---------------------------------------------------------------------------
// Presentation logic. Returns resource IDs, not composed strings, so the UI stays fully localized.
// ---------------------------------------------------------------------------

/** What we present for the current sign-in phase. */
internal data class LoginPresentation(
    @StringRes val titleRes: Int,
    @StringRes val heroMessageRes: Int,
    val showPrivacyNote: Boolean, // the "why we ask" reassurance — shown only on the plain sign-in screen
)

/** The phase to start the screen in for the current license state. */
internal fun initialLoginPhaseFor(ui: LicenseUiState): LoginPhase =
    if (ui == LicenseUiState.WrongDevice) LoginPhase.NeedTransfer(R.string.login_device_conflict)
    else LoginPhase.Idle

/**
 * Maps a sign-in or transfer result to the next screen action. Anything not handled below
 * falls back to a generic failure message.
 */
internal fun loginActionForResult(st: LicenseState): LoginAction = when {
    // Checks run top to bottom and the first match wins. Only an Entitled result closes the
    // screen.
    st is LicenseState.Entitled -> LoginAction.Close
    // WRONG_DEVICE and DEVICE_INACTIVE both lead to the transfer offer, each with its own message.
    st is LicenseState.Gated && st.reason == GateReason.WRONG_DEVICE ->
        LoginAction.Show(LoginPhase.NeedTransfer(R.string.login_device_conflict))
    st is LicenseState.Gated && st.reason == GateReason.DEVICE_INACTIVE ->
        LoginAction.Show(LoginPhase.NeedTransfer(R.string.login_transferred_away))
    // An expired entitlement leaves this screen for the subscription flow and does not show an
    // error.
    st is LicenseState.Gated && st.reason == GateReason.ENTITLEMENT_EXPIRED -> LoginAction.OpenSubscription
    st is LicenseState.Gated && st.reason == GateReason.NO_GOOGLE_ACCOUNT ->
        LoginAction.Show(LoginPhase.Failed(R.string.login_no_account))
    st is LicenseState.Gated && st.reason == GateReason.SIGN_IN_CANCELLED ->
        LoginAction.Show(LoginPhase.Failed(R.string.login_cancelled))
    st is LicenseState.Gated && st.reason == GateReason.NETWORK_ERROR ->
        LoginAction.Show(LoginPhase.Failed(R.string.login_network_error))
    // Any other gate reason, and any state that is neither Entitled nor Gated, falls through to
    // the generic failure message.
    st is LicenseState.Gated && st.reason == GateReason.NO_GMS ->
        LoginAction.Show(LoginPhase.Failed(R.string.login_no_gms))
    else -> LoginAction.Show(LoginPhase.Failed(R.string.login_failed))
}

/**
 * The when has no else, so it must name every LoginPhase subtype. Adding a phase will not compile
 * until it gets a presentation here.
 */
internal fun loginPresentationFor(phase: LoginPhase): LoginPresentation = when (phase) {
    is LoginPhase.NeedTransfer ->
        LoginPresentation(R.string.login_transfer_title, phase.msgRes, showPrivacyNote = false)
    is LoginPhase.Transferring ->
        LoginPresentation(R.string.login_transfer_title, phase.msgRes, showPrivacyNote = false)
    // All non-transfer phases share the sign-in title and value message. Failed's own message is
    // drawn separately above the button.
    LoginPhase.Idle, LoginPhase.Busy, is LoginPhase.Failed ->
        LoginPresentation(R.string.login_title, R.string.login_value_prop, showPrivacyNote = true)
}
