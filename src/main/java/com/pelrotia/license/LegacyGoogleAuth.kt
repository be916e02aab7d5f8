package com.pelrotia.license

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.pelrotia.R
import com.pelrotia.coreapi.KmLog
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sign-in path built on the framework UI and GoogleAuthUtil:
 *
 * 1. Show the **system account picker** via
 *    [AccountManager.newChooseAccountIntent].
 * 2. Call the deprecated [GoogleAuthUtil.getToken] with
 *    [AUDIENCE_SCOPE], which returns a Google-signed ID token for the
 *    chosen account.
 *
 * A successfully used account is stored through [AccountInfoStore] and
 * tried first on the next call, before the picker is shown again.
 */
internal class LegacyGoogleAuth(private val context: Context) {

    /**
     * The application context is used for storage and getToken. The constructor context is kept
     * for launching the picker and consent UI and for reading strings.
     */
    private val appCtx: Context = context.applicationContext

    /**
     * Drive the legacy framework-UI sign-in. Returns an [AuthOutcome]
     * whose [AuthOutcome.Token] carries a Google-signed ID token
     * on success.
     *
     * [silent]=true never shows UI: it returns [AuthOutcome.NoAccount]
     * when no account has been stored yet, otherwise it tries the
     * stored account without consent UI.
     */
    @Suppress("DEPRECATION")
    suspend fun idToken(silent: Boolean): AuthOutcome {
        val info = AccountInfoStore.load(appCtx)

        if (silent) {
            // No previous successful sign-in → cannot silent-refresh.
            val cachedEmail = info?.email ?: return AuthOutcome.NoAccount
            return fetchToken(cachedEmail, interactive = false)
        }

        // Interactive: first try the previously chosen account without
        // UI; fall back to the framework account picker for any other
        // case.
        if (info?.email != null) {
            val outcome = fetchToken(info.email, interactive = false)
            // Any non-token outcome, including NETWORK or TIMEOUT, falls through to the picker.
            // The fast path never shows consent UI because it runs with interactive=false.
            if (outcome is AuthOutcome.Token) return outcome
            KmLog.i(
                TAG,
                "legacy fast path with cached account did not yield a token; " +
                    "opening account picker",
            )
        }
        return when (val choice = pickAccount()) {
            is Pick.Aborted -> choice.outcome
            is Pick.Chosen -> fetchToken(choice.email, interactive = true)
        }
    }

    /**
     * Resolve [email] to a Google ID token via [GoogleAuthUtil].
     *
     * If GMS thinks user interaction is required, the
     * [UserRecoverableAuthException] carries a [Intent] that drives
     * the framework consent UI. We launch it through
     * [awaitAuthActivityResult] and recursively call [fetchToken] once
     * on RESULT_OK so the freshly granted authorisation propagates.
     */
    private suspend fun fetchToken(email: String, interactive: Boolean, allowRecover: Boolean = true): AuthOutcome {
        val acct = Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)
        return try {
            // `GoogleAuthUtil.getToken` blocks; run it through the
            // shared detached-thread timeout so the user sees a
            // failure rather than spinning forever.
            val idToken = detachedWithTimeout(TOKEN_TIMEOUT_MS) {
                GoogleAuthUtil.getToken(appCtx, acct, AUDIENCE_SCOPE)
            } ?: run {
                // detachedWithTimeout returned null → GMS token call
                // did not complete within [TOKEN_TIMEOUT_MS].
                KmLog.w(
                    TAG,
                    "legacy getToken timed out after ${TOKEN_TIMEOUT_MS}ms — " +
                        "GMS auth service unresponsive too",
                )
                // This return exits fetchToken from inside the inline run block, so a timed-out
                // call never reaches persistAccount.
                return AuthOutcome.Failed(AuthOutcome.FailKind.TIMEOUT)
            }
            // Only an account that produced a token is stored, so the silent path and the
            // interactive fast path only ever retry accounts that have worked before.
            persistAccount(email)
            KmLog.i(TAG, "legacy path issued id token (framework picker + GoogleAuthUtil)")
            AuthOutcome.Token(idToken)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops rather than receiving an
            // AuthOutcome.
            throw e
        } catch (t: UserRecoverableAuthException) {
            if (!interactive || !allowRecover) {
                // Either the caller asked us not to drive UI, or we
                // are already one level into a recovery retry. Bail
                // out so the chain treats this as an unrecoverable
                // failure rather than looping.
                KmLog.w(
                    TAG,
                    "legacy getToken needs user consent but cannot show UI (interactive=$interactive): ${t.message}",
                )
                return AuthOutcome.Failed(AuthOutcome.FailKind.UNKNOWN)
            }
            val consent = t.intent
                ?: run {
                    KmLog.w(TAG, "legacy getToken recoverable but no consent intent supplied")
                    return AuthOutcome.Failed(AuthOutcome.FailKind.UNKNOWN)
                }
            val result = withTimeoutOrNull(UI_TIMEOUT_MS) {
                context.awaitAuthActivityResult(consent, TAG)
            }
            // A null result, meaning no answer within UI_TIMEOUT_MS, is reported as CANCELLED
            // here, while pickAccount reports the same case as TIMEOUT.
            if (result?.resultCode != Activity.RESULT_OK) {
                return AuthOutcome.Failed(AuthOutcome.FailKind.CANCELLED)
            }
            // This retries once with allowRecover=false, so a second consent demand returns
            // Failed(UNKNOWN) instead of recursing again. That caps each call at two getToken
            // attempts and one consent screen.
            fetchToken(email, interactive = true, allowRecover = false)
        } catch (t: GoogleAuthException) {
            KmLog.w(TAG, "legacy getToken failed (non-recoverable): ${t.message}")
            AuthOutcome.Failed(AuthOutcome.FailKind.UNKNOWN)
        } catch (t: IOException) {
            KmLog.w(TAG, "legacy getToken network error: ${t.message}")
            AuthOutcome.Failed(AuthOutcome.FailKind.NETWORK)
        }
    }

    private fun persistAccount(email: String) {
        val existing = AccountInfoStore.load(appCtx)
        // An unchanged email is not written again. A different one replaces the stored entry, with
        // both other fields set to null.
        if (existing?.email == email) return
        AccountInfoStore.save(appCtx, email, null, null)
    }

    private suspend fun pickAccount(): Pick {
        val intent = AccountManager.newChooseAccountIntent(
            /*selectedAccount*/ null,
            /*allowableAccounts*/ null,
            /*allowableAccountTypes*/ arrayOf(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE),
            /*descriptionOverrideText*/ context.getString(R.string.login_choose_account_desc),
            /*addAccountAuthTokenType*/ null,
            /*addAccountRequiredFeatures*/ null,
            /*addAccountOptionsBundle*/ null,
        )
        // A missing result counts as a timeout.
        val result = withTimeoutOrNull(UI_TIMEOUT_MS) {
            context.awaitAuthActivityResult(intent, TAG)
        } ?: return Pick.Aborted(AuthOutcome.Failed(AuthOutcome.FailKind.TIMEOUT))
        if (result.resultCode != Activity.RESULT_OK) {
            KmLog.i(TAG, "legacy account picker cancelled by user")
            return Pick.Aborted(AuthOutcome.Failed(AuthOutcome.FailKind.CANCELLED))
        }
        val email = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // If the picker reports RESULT_OK but returns a null or blank account name, the sign-in
        // fails with UNKNOWN rather than calling getToken with an empty account.
        if (email.isNullOrBlank()) {
            KmLog.w(TAG, "legacy account picker returned OK without an account name")
            return Pick.Aborted(AuthOutcome.Failed(AuthOutcome.FailKind.UNKNOWN))
        }
        return Pick.Chosen(email)
    }

    private sealed interface Pick {
        data class Chosen(val email: String) : Pick
        data class Aborted(val outcome: AuthOutcome) : Pick
    }

    private companion object {
        const val TAG = "KM_License"
        /** Upper bound on waiting for the account picker or consent UI. */
        const val UI_TIMEOUT_MS: Long = 180_000L
        /** Bounds the GoogleAuthUtil.getToken detached-thread await. */
        const val TOKEN_TIMEOUT_MS: Long = 30_000L
        /** Scope that makes GoogleAuthUtil return an ID token for the server's OAuth client. */
        val AUDIENCE_SCOPE =
            "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }
}
