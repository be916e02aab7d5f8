/*
 * Runs one interactive Play services Google Sign-In. It builds a client that asks for an ID token
 * and the email, then waits up to three minutes for the sign-in activity result through
 * awaitAuthActivityResult. It turns that result into either an AuthOutcome.Token, after caching
 * the account's email, name and photo URL in AccountInfoStore, or an AuthOutcome.Failed whose kind
 * comes from GsiResultPolicy.
 */
package com.pelrotia.license

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.pelrotia.coreapi.KmLog
import kotlinx.coroutines.withTimeoutOrNull

/** Google Sign-In through Play services, yielding a Google ID token. */
internal class GoogleSignInAuth(private val context: Context) {

    /**
     * Interactive sign-in → Google ID token. Failures are returned as [AuthOutcome.Failed]
     * values; a UI wait longer than [UI_TIMEOUT_MS] returns TIMEOUT.
     */
    suspend fun idToken(): AuthOutcome {
        val clientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()

        // Any throw while creating the client ends the call as NO_GMS before any UI is launched.
        val client = try {
            GoogleSignIn.getClient(context, gso)
        } catch (t: Throwable) {
            // Play services unavailable on this device.
            KmLog.w(TAG, "google sign-in client unavailable: ${t.message}")
            return AuthOutcome.Failed(AuthOutcome.FailKind.NO_GMS)
        }

        // Timeout covers the UI wait only.
        val result = withTimeoutOrNull(UI_TIMEOUT_MS) {
            context.awaitAuthActivityResult(client.signInIntent, TAG)
        }
        if (result == null) {
            KmLog.w(TAG, "google sign-in UI did not return within ${UI_TIMEOUT_MS}ms — falling through to the next rung")
            return AuthOutcome.Failed(AuthOutcome.FailKind.TIMEOUT)
        }
        // A non-OK code that still carries data goes on to getSignedInAccountFromIntent, so the
        // ApiException status can choose CANCELLED, NETWORK or UNKNOWN; only the no-data case
        // stops here.
        if (result.resultCode != Activity.RESULT_OK && result.data == null) {
            // Finished with neither success nor any GMS status data.
            KmLog.w(TAG, "google sign-in hub finished without any GMS status; not treating it as a user decision")
            return AuthOutcome.Failed(GsiResultPolicy.DISMISSED_WITHOUT_STATUS)
        }
        return try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                .getResult(ApiException::class.java)
            val token = account?.idToken
            // A missing account, or a null or blank idToken, gives UNKNOWN, so a Token is never
            // empty.
            if (account == null || token.isNullOrBlank()) {
                KmLog.w(TAG, "google sign-in returned an account without an id token (check OAuth client config)")
                AuthOutcome.Failed(AuthOutcome.FailKind.UNKNOWN)
            } else {
                // Cache the signed-in account's display info.
                AccountInfoStore.save(context, account.email, account.displayName, account.photoUrl?.toString())
                KmLog.i(TAG, "google sign-in path issued id token (GMS branded picker)")
                AuthOutcome.Token(token)
            }
        } catch (e: ApiException) {
            // For example 12501 or 16 gives CANCELLED, 7 gives NETWORK, and any other code gives
            // UNKNOWN.
            val kind = GsiResultPolicy.forApiStatus(e.statusCode)
            KmLog.w(TAG, "google sign-in failed: statusCode=${e.statusCode} kind=$kind ${e.message}")
            AuthOutcome.Failed(kind)
        }
    }

    private companion object {
        const val TAG = "KM_License"
        /**
         * Bounds only the sign-in UI wait; client creation and intent parsing fall outside it.
         */
        const val UI_TIMEOUT_MS = 180_000L
    }
}
