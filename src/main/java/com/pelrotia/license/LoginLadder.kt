package com.pelrotia.license

/**
 * The login ladder's decisions: step ordering and jumps, domain-typed and pure.
 */
internal object LoginLadder {

    /**
     * Ordered steps for a run. A silent run tries only Legacy, or authorized-account
     * CredMan when CredMan is the preferred path; an explicit run follows the preference.
     */
    fun initialSteps(silent: Boolean, preferred: LoginPath): List<LoginStep> = when {
        // A silent run never reaches GoogleSignIn, even when it is the preferred path.
        silent && preferred != LoginPath.CredMan -> listOf(LoginStep.Legacy)
        silent -> listOf(LoginStep.CredMan(GoogleCredentialFlow.AuthorizedAccounts))
        // An explicit Legacy preference skips CredMan entirely.
        preferred == LoginPath.Legacy -> listOf(LoginStep.Legacy)
        preferred == LoginPath.GoogleSignIn ->
            listOf(LoginStep.GoogleSignIn, LoginStep.Legacy)
        else -> googleCredentialFlows(silent).map { LoginStep.CredMan(it) }
    }

    /** Steps for the terminal in-sheet retry. */
    fun exhaustedFallbackSteps(): List<LoginStep> = listOf(LoginStep.GoogleSignIn)

    /**
     * Steps after a CredMan jump: GoogleSignIn then Legacy; silent runs never show UI
     * and use Legacy only.
     */
    fun fallbackSteps(silent: Boolean): List<LoginStep> =
        if (silent) listOf(LoginStep.Legacy)
        else listOf(LoginStep.GoogleSignIn, LoginStep.Legacy)

    /** Action once every CredMan flow is exhausted: silent runs end with no account. */
    fun afterCredManExhausted(silent: Boolean): LadderAction =
        if (silent) LadderAction.Finish(AuthOutcome.NoAccount)
        else LadderAction.JumpToFallback

    /**
     * Action for a finished credman flow. A token finishes; a silent run jumps to the
     * fallback only with a cached account; otherwise NoAccount continues, a timeout or
     * missing GMS jumps to the fallback, and anything else finishes.
     */
    fun credManAction(
        outcome: AuthOutcome,
        silent: Boolean,
        hasCachedAccount: Boolean,
    ): LadderAction = when (outcome) {
        is AuthOutcome.Token -> LadderAction.Finish(outcome)
        else -> when {
            // Silent is checked before the NoAccount and timeout rules, so a silent run never
            // Continues to another CredMan flow.
            silent ->
                if (hasCachedAccount) LadderAction.JumpToFallback
                else LadderAction.Finish(outcome)
            outcome is AuthOutcome.NoAccount -> LadderAction.Continue
            // no access path through credman: try the fallback
            outcome is AuthOutcome.Failed &&
                (outcome.kind == AuthOutcome.FailKind.TIMEOUT ||
                    outcome.kind == AuthOutcome.FailKind.NO_GMS) -> LadderAction.JumpToFallback
            else -> LadderAction.Finish(outcome)
        }
    }

    /** Action for a finished fallback step. A token or a cancel finishes; otherwise move on until the last step. */
    fun fallbackAction(outcome: AuthOutcome, isLastStep: Boolean): LadderAction =
        when {
            outcome is AuthOutcome.Token -> LadderAction.Finish(outcome)
            // Cancel finishes even with steps left, so a dismissal never starts the next step.
            outcome is AuthOutcome.Failed && outcome.kind == AuthOutcome.FailKind.CANCELLED ->
                LadderAction.Finish(outcome)
            // On the last step the outcome finishes as it is, whatever failure kind it holds.
            isLastStep -> LadderAction.Finish(outcome)
            else -> LadderAction.Continue
        }

    /**
     * Turn one run's outcome into the outcome to report plus the login path to remember.
     */
    fun resolve(
        outcome: AuthOutcome,
        step: LoginStep,
        jumpedFromNoGms: Boolean,
        wasPreferred: Boolean,
        silent: Boolean,
        credManBroken: Boolean,
    ): LadderResolution = when {
        // Silent runs never record a preference; a failed jump-initiated run reports missing GMS.
        silent -> LadderResolution(
            if (jumpedFromNoGms && outcome !is AuthOutcome.Token) {
                // This is reported as NO_GMS whatever failure kind the fallback actually produced.
                AuthOutcome.Failed(AuthOutcome.FailKind.NO_GMS)
            } else {
                outcome
            },
            null,
        )
        // Remember what actually signed the user in when credman was unusable.
        outcome is AuthOutcome.Token ->
            LadderResolution(
                outcome,
                when {
                    // Without a broken CredMan or a NO_GMS jump, a token records no path, and a
                    // token from a CredMan step records none either.
                    credManBroken || jumpedFromNoGms -> when (step) {
                        LoginStep.GoogleSignIn -> LoginPath.GoogleSignIn
                        LoginStep.Legacy -> LoginPath.Legacy
                        else -> null
                    }
                    else -> null
                },
            )
        // Cancel reports the user's intent and is never re-wrapped.
        outcome is AuthOutcome.Failed && outcome.kind == AuthOutcome.FailKind.CANCELLED ->
            LadderResolution(outcome, null)
        // Jump-initiated run: any non-cancel failure is reported as missing GMS.
        jumpedFromNoGms -> LadderResolution(
            AuthOutcome.Failed(AuthOutcome.FailKind.NO_GMS),
            null,
        )
        // Only a non-token, non-cancel failure without a jump reaches here, and a preferred run
        // still keeps CredMan as the path.
        wasPreferred -> LadderResolution(outcome, LoginPath.CredMan)
        else -> LadderResolution(outcome, null)
    }
}
