package com.pelrotia.license

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.pelrotia.coreapi.KmLog
import com.pelrotia.license.AuthOutcome.FailKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Obtains a Google ID token through the Android Credential Manager, walking the login ladder
 * described by [LoginLadder].
 *
 * Three Credential Manager flows exist:
 *
 *  1. `GetGoogleIdOption` with `filterByAuthorizedAccounts(true)` — authorized accounts only.
 *  2. `GetGoogleIdOption` with `filterByAuthorizedAccounts(false)` — every account on the device.
 *  3. `GetSignInWithGoogleOption` — the "Sign in with Google" button flow.
 *
 * Each flow runs under its own timeout. After each one:
 *   - a `GoogleIdTokenCredential` is persisted and its token returned;
 *   - `NoCredentialException` yields [AuthOutcome.NoAccount];
 *   - a timeout yields a TIMEOUT failure and fires [LoginPathDiagnosis] once.
 */
class GoogleAuthImpl(private val context: Context) : GoogleAuth {

    private companion object {
        const val TAG = "KM_License"
    }

    private fun credentialOption(flow: GoogleCredentialFlow): CredentialOption = when (flow) {
        // Auto-select lets Credential Manager return a single eligible account without showing a
        // chooser.
        GoogleCredentialFlow.AuthorizedAccounts -> GetGoogleIdOption.Builder()
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .setFilterByAuthorizedAccounts(true)
            .setAutoSelectEnabled(true)
            .build()
        // This differs from the flow above only in the account filter, which widens it to every
        // account on the device.
        GoogleCredentialFlow.AllDeviceAccounts -> GetGoogleIdOption.Builder()
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(true)
            .build()
        GoogleCredentialFlow.SignInButton ->
            GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build()
    }

    /**
     * One Credential Manager call for [flow], capped by the flow's timeout.
     */
    private suspend fun attempt(flow: GoogleCredentialFlow): AuthOutcome {
        return try {
            val option = credentialOption(flow)
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            // withTimeoutOrNull yields null only when the window expires, so a null here always
            // means timeout, never an empty answer.
            val rawResponse = withTimeoutOrNull(flow.timeoutMs) {
                CredentialManager.create(context).getCredential(context, request)
            }
            if (rawResponse == null) {
                // Nothing answered within the window: record the diagnosis once.
                KmLog.w(TAG, "credential flow $flow timed out after ${flow.timeoutMs}ms — no account chooser and no error")
                LoginPathDiagnosis.fireOnce(context)
                return AuthOutcome.Failed(FailKind.TIMEOUT)
            }
            val credential = rawResponse.credential
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                // If createFrom throws on malformed data, the Throwable catch below maps it to
                // UNKNOWN instead of returning a token.
                val cred = GoogleIdTokenCredential.createFrom(credential.data)
                // The account is stored before the token is returned, so a later silent run sees a
                // cached email and can pass cachedAccountPresent = true.
                AccountInfoStore.save(
                    context,
                    email = cred.id,
                    displayName = cred.displayName,
                    photoUri = cred.profilePictureUri?.toString(),
                )
                return AuthOutcome.Token(cred.idToken)
            }
            KmLog.w(TAG, "unexpected credential type: ${credential.type}")
            AuthOutcome.Failed(FailKind.UNKNOWN)
        } catch (e: NoCredentialException) {
            KmLog.i(TAG, "no google credential from $flow: ${e.message}")
            AuthOutcome.NoAccount
        } catch (e: GetCredentialCancellationException) {
            KmLog.i(TAG, "google sign-in cancelled by user")
            AuthOutcome.Failed(FailKind.CANCELLED)
        } catch (e: GetCredentialInterruptedException) {
            KmLog.w(TAG, "google sign-in interrupted (transient/network): ${e.message}")
            AuthOutcome.Failed(FailKind.NETWORK)
        } catch (e: GetCredentialProviderConfigurationException) {
            KmLog.w(TAG, "no credential provider (GMS missing/misconfigured): ${e.message}")
            AuthOutcome.Failed(FailKind.NO_GMS)
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Throwable catch. On the JVM, coroutine
            // cancellation is this same exception type, so putting the catch-all first would turn
            // a cancelled caller into an UNKNOWN failure.
            throw e // never swallow a genuine cancellation
        } catch (e: Throwable) {
            KmLog.w(TAG, "google sign-in failed: ${e.message}")
            AuthOutcome.Failed(FailKind.UNKNOWN)
        }
    }

    /**
     * Runs the initial Credential Manager steps from [LoginLadder.initialSteps]; a non-CredMan
     * step hands the remaining steps to [runFallback], and [LoginLadder.credManAction] decides
     * after each flow whether to finish, continue or jump to the fallback steps.
     */
    private suspend fun runLadder(silent: Boolean): AuthOutcome {
        val preferred = LoginPathPrefs.preferred(context)
        val cached = AccountInfoStore.load(context)
        // A cached email, not a full record, is what counts as a cached account for credManAction.
        val cachedAccountPresent = cached?.email != null

        val steps = LoginLadder.initialSteps(silent, preferred)
        for ((index, step) in steps.withIndex()) {
            // The first non-CredMan step and everything after it go to the fallback as the
            // preferred path. That is why wasPreferred is true here and false on every other
            // entry.
            if (step !is LoginStep.CredMan) return runFallback(steps.drop(index), silent,
                jumpedFromNoGms = false, wasPreferred = true)
            val outcome = attempt(step.flow)
            when (val action = LoginLadder.credManAction(outcome, silent, cachedAccountPresent)) {
                is LadderAction.Finish -> {
                    // Only a real token clears the recorded timeouts. NoAccount or a failure that
                    // finishes the ladder leaves them in place.
                    if (action.outcome is AuthOutcome.Token) LoginPathPrefs.clearCredManTimeouts(context)
                    return action.outcome
                }
                LadderAction.JumpToFallback -> {
                    val kind = (outcome as? AuthOutcome.Failed)?.kind
                    // Only an interactive timeout counts against Credential Manager.
                    if (!silent && kind == FailKind.TIMEOUT) LoginPathPrefs.recordCredManTimeout(context)
                    if (kind == FailKind.TIMEOUT || kind == FailKind.NO_GMS) {
                        KmLog.w(TAG, "credential manager pipeline unusable ($kind) -> falling back through the login ladder")
                    } else KmLog.i(TAG, "silent credential flow gave no token (${kind ?: "no authorized account"}) -> trying the cached account through legacy")
                    // The rest of the initial steps are dropped here. The fallback list is chosen
                    // fresh from silent alone.
                    return runFallback(LoginLadder.fallbackSteps(silent), silent,
                        jumpedFromNoGms = kind == FailKind.NO_GMS, wasPreferred = false)
                }
                LadderAction.Continue -> {
                    if (!silent) KmLog.i(TAG, "credential flow ${step.flow} returned no-credential; trying next flow")
                }
            }
        }
        // This is reached only when every initial step was a CredMan flow answered with Continue.
        return when (val action = LoginLadder.afterCredManExhausted(silent)) {
            LadderAction.JumpToFallback -> {
                KmLog.i(TAG, "every credential flow came back empty (a provider timeout looks the same) -> trying the fallback pickers")
                runFallback(LoginLadder.exhaustedFallbackSteps(), silent,
                    jumpedFromNoGms = false, wasPreferred = false)
            }
            is LadderAction.Finish -> action.outcome
            // A Continue after exhaustion has nowhere left to go, so it is reported as no account.
            LadderAction.Continue -> AuthOutcome.NoAccount
        }
    }

    /**
     * Walks [steps] in order. [LoginLadder.fallbackAction] decides after each step whether to stop;
     * the final outcome is resolved through [LoginLadder.resolve], which may also write a new
     * preferred login path.
     *
     * @param jumpedFromNoGms true when the caller left Credential Manager because no Play
     *     Services credential provider was available.
     * @param wasPreferred true when these steps were entered as the preferred path.
     */
    private suspend fun runFallback(
        steps: List<LoginStep>,
        silent: Boolean,
        jumpedFromNoGms: Boolean,
        wasPreferred: Boolean,
    ): AuthOutcome {
        // With an empty step list, this initial value is what gets returned.
        var outcome: AuthOutcome = AuthOutcome.NoAccount
        for ((index, step) in steps.withIndex()) {
            KmLog.i(TAG, "login ladder: trying $step")
            outcome = try {
                when (step) {
                    is LoginStep.CredMan -> attempt(step.flow)
                    LoginStep.GoogleSignIn -> GoogleSignInAuth(context).idToken()
                    LoginStep.Legacy -> LegacyGoogleAuth(context).idToken(silent)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                // A throwing step is treated as an unknown failure so the ladder can move on.
                KmLog.w(TAG, "login ladder step $step threw unexpectedly: ${e.message}")
                AuthOutcome.Failed(FailKind.UNKNOWN)
            }
            // The last-step flag lets fallbackAction finish on the final step even with an outcome
            // it would otherwise skip past.
            val action = LoginLadder.fallbackAction(outcome, index == steps.lastIndex)
            if (action is LadderAction.Finish) {
                // The preferred login path is written only when a step finishes the ladder, and
                // only if resolve asks for it.
                return LoginLadder.resolve(
                    action.outcome, step, jumpedFromNoGms, wasPreferred, silent,
                    LoginPathPrefs.credManBroken(context),
                ).also { resolution -> resolution.preferredWrite?.let { LoginPathPrefs.setPreferred(context, it) } }.outcome
            }
        }
        // This is reached only if no step finished. The last outcome comes back unresolved and no
        // preference is written.
        return outcome
    }

    /** Log text for an outcome; never the token itself. */
    private fun describeOutcome(outcome: AuthOutcome): String = when (outcome) {
        is AuthOutcome.Token -> "token issued"
        AuthOutcome.NoAccount -> "no account"
        is AuthOutcome.Failed -> "failed (${outcome.kind})"
    }

    override suspend fun idToken(silent: Boolean): AuthOutcome {
        // The silent path skips the start and finish logging and the logging catch blocks below.
        if (silent) return runLadder(true)
        val preferred = LoginPathPrefs.preferred(context)
        val cached = AccountInfoStore.load(context)
        KmLog.i(TAG, "interactive sign-in started (preferred=$preferred, hasCachedAccount=${cached?.email != null})")
        try {
            return runLadder(false).also { KmLog.i(TAG, "interactive sign-in finished: ${describeOutcome(it)}") }
        } catch (e: CancellationException) {
            KmLog.i(TAG, "interactive sign-in abandoned: the sign-in screen left the composition")
            throw e
        } catch (e: Throwable) {
            // Log failures that escape the ladder before rethrowing them.
            KmLog.w(TAG, "interactive sign-in threw ${e::class.java.name}: ${e.message}")
            throw e
        }
    }
}
