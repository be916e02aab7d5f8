package com.pelrotia.license

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.AaInfo
import com.pelrotia.engine.CoreCacheSync
import com.pelrotia.telemetry.contract.ProductEvent
import com.pelrotia.telemetry.contract.ProductTelemetry
import com.pelrotia.telemetry.contract.TelemetryContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates online licensing for the Settings UI: builds the wired [LicenseSession]s and
 * exposes [LicenseUiState], account, confirm-poll and transfer-prompt flows. Every
 * `LicenseSession` call is made from the suspend functions here.
 */
class LicenseController(private val appCtx: Context) {

    // One store shared by every session; it starts a background core cache sync via CoreCacheSync.
    private val store: LicenseStore =
        CoreFetchingLicenseStore(PrefsLicenseStore(appCtx)) { CoreCacheSync.syncInBackground(appCtx) }

    // Most recent Google ID token and when it was captured; reused by [freshCachedToken] while
    // still usable.
    private var cachedToken: String? = null
    private var cachedTokenAt: Long = 0L

    private var lastLapsedAskMs: Long = 0L
    private var lastSyncMs: Long = 0L
    private var pollingCheckout: Boolean = false

    private val _ui = MutableStateFlow<LicenseUiState>(LicenseUiState.SignedOut)
    val ui: StateFlow<LicenseUiState> = _ui.asStateFlow()
    private val _account = MutableStateFlow<AccountInfo?>(null)
    val account: StateFlow<AccountInfo?> = _account.asStateFlow()

    // True only while the checkout confirm-poll in [syncNow] runs.
    private val _confirming = MutableStateFlow(false)
    val confirming: StateFlow<Boolean> = _confirming.asStateFlow()

    // Set when another install holds this account's seat; cleared by [consumeTransferPrompt] and on
    // sign-out.
    private val _transferPrompt = MutableStateFlow(false)
    val transferPrompt: StateFlow<Boolean> = _transferPrompt.asStateFlow()

    fun consumeTransferPrompt() { _transferPrompt.value = false }

    /** Seat conflict: log it and raise the transfer prompt. */
    private fun offerTransfer(why: String) {
        KmLog.i("KM_License", "$why but another install holds the account's seat -> offering a transfer")
        _transferPrompt.value = true
    }

    /**
     * Redeem a code: authenticate (a fresh cached token, else a token from `idToken(true)`, else
     * `idToken(false)`), then redeem it through the session. Returns the [RedeemOutcome]; the UI
     * state is reloaded afterwards.
     */
    suspend fun redeemCode(activity: Activity, code: String): RedeemOutcome {
        val auth = capturingAuth(GoogleAuthImpl(activity))
        // Order: a cached token avoids a Google call. A NoAccount or Failed from idToken(true)
        // falls through to idToken(false), and only that call's failure ends with NeedsLogin.
        val idToken = freshCachedToken()
            ?: (auth.idToken(true) as? AuthOutcome.Token)?.idToken
            ?: when (val out = auth.idToken(false)) {
                is AuthOutcome.Token -> out.idToken
                AuthOutcome.NoAccount -> return RedeemOutcome.NeedsLogin
                is AuthOutcome.Failed -> return RedeemOutcome.NeedsLogin
            }
        val outcome = session(activity).redeem(deviceInfo(), code, idToken)
        if (outcome == RedeemOutcome.NeedsTransfer) offerTransfer("the code was redeemed")
        reload(ShapeTrigger.USER_ACCOUNT_ACTION)
        return outcome
    }

    /**
     * Re-render the UI state and account panel from the locally cached license and plan status
     * (no network), then settle the product shape for [trigger].
     */
    fun reload(trigger: ShapeTrigger = ShapeTrigger.BACKGROUND_RECONCILE) {
        // An unreadable or unverifiable envelope renders as no license rather than throwing.
        val env = runCatching { store.loadEnvelope() }.getOrNull()
        val license = env?.let { runCatching { LicenseSigning.verifyAndParse(it) }.getOrNull() }
        val (plan, planStatus) = store.loadPlanStatus()
        val now = System.currentTimeMillis()
        val myFp = DeviceKey.deviceFp(appCtx)
        _ui.value = licenseUiState(license, now, myFp, planStatus)
        // The stored account record, with the cached plan status merged in; null when no one is
        // signed in.
        val identity = AccountInfoStore.load(appCtx)
        _account.value = identity?.copy(
            plan = plan,
            entitlementStatus = planStatus,
        )
        // Hands the device fingerprint to product telemetry on every reload.
        TelemetryContext.trySetDeviceFp(myFp)
        ProductShapeSync.settle(appCtx, trigger)
    }

    /**
     * Sign in, refresh the license for this device and return the resulting gate state. Records
     * the login result to product telemetry.
     */
    suspend fun signInActivate(activity: Activity): LicenseState {
        val state = session(activity).refresh(deviceInfo())
        // Counting sign-in as a sync makes syncNow's 5-minute throttle apply right after it.
        lastSyncMs = System.currentTimeMillis()
        reload(ShapeTrigger.USER_ACCOUNT_ACTION)
        val result = loginResultOf(state)
        ProductTelemetry.tryRecord(
            ProductEvent.AccountLoginCompleted(outcomeWire = result.outcome, reasonWire = result.reasonCode),
        )
        return state
    }

    /** Clear local auth, account and checkout state, then re-render. */
    fun signOut() {
        ProductTelemetry.tryRecord(ProductEvent.AccountSignedOut)
        store.clear()
        store.clearCoreDelivery()
        AccountInfoStore.clear(appCtx)
        CheckoutPrefs.clear(appCtx)
        // cachedTokenAt is left as is; with the token null, freshCachedToken returns null whatever
        // its age.
        cachedToken = null
        _transferPrompt.value = false
        reload(ShapeTrigger.USER_ACCOUNT_ACTION)
    }

    /**
     * Start a checkout for [plan]. Authenticates like [redeemCode], then asks the license server for
     * a checkout session. On success the pending checkout is recorded together with the current
     * entitlement expiry and whether the panel showed an expired state.
     */
    suspend fun startCheckout(activity: Activity, plan: String): CheckoutResult {
        val auth = capturingAuth(GoogleAuthImpl(activity))
        val idToken = freshCachedToken()
            ?: (auth.idToken(true) as? AuthOutcome.Token)?.idToken
            ?: when (val out = auth.idToken(false)) {
                is AuthOutcome.Token -> out.idToken
                AuthOutcome.NoAccount -> return CheckoutResult.Err("no_account")
                is AuthOutcome.Failed -> return CheckoutResult.Err("auth_failed")
            }
        val result = LicenseClient().checkout(idToken, plan)
        if (result is CheckoutResult.Ok) {
            // The baseline is recorded only on Ok. The syncNow poll later reads it back as preExp
            // and preLapsed to tell whether the checkout landed.
            CheckoutPrefs.markPending(
                appCtx,
                System.currentTimeMillis(),
                currentExp(),
                _ui.value is LicenseUiState.Expired,
            )
        }
        return result
    }

    /** Entitlement expiry of the cached, verified license; 0 when there is none. */
    private fun currentExp(): Long =
        runCatching { store.loadEnvelope()?.let { LicenseSigning.verifyAndParse(it) }?.entitlementExp }
            .getOrNull() ?: 0L

    /**
     * The Android Auto version is null when its lookup throws.
     */
    private fun deviceInfo() = DeviceInfo(
        DeviceKey.deviceFp(appCtx),
        DeviceKey.pubB64(appCtx),
        DeviceProfile.current(),
        runCatching { AaInfo.androidAutoVersion(appCtx) }.getOrNull(),
    )

    /** The cached ID token if it is still usable within [maxAgeMs], else null. */
    private fun freshCachedToken(maxAgeMs: Long = 300_000L): String? {
        val token = cachedToken
        if (token != null && cachedTokenUsable(token, cachedTokenAt, System.currentTimeMillis(), maxAgeMs)) {
            return token
        }
        return null
    }

    private fun isOnline(ctx: Context): Boolean {
        // False when the service, the active network or its capabilities are missing. Only the
        // INTERNET capability is checked, not that the network was validated.
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Wraps [real] so that every ID token it returns is remembered for [freshCachedToken]. */
    private fun capturingAuth(real: GoogleAuth) = object : GoogleAuth by real {
        override suspend fun idToken(forceRefresh: Boolean): AuthOutcome {
            val outcome = real.idToken(forceRefresh)
            if (outcome is AuthOutcome.Token) {
                cachedToken = outcome.idToken
                cachedTokenAt = System.currentTimeMillis()
            }
            return outcome
        }
    }

    /**
     * Every session wraps a new Google auth in capturingAuth, so any token it obtains is cached
     * for later calls.
     */
    private fun session(activity: Activity): LicenseSession =
        LicenseSession(
            capturingAuth(GoogleAuthImpl(activity)),
            LicenseClient(),
            store,
            { System.currentTimeMillis() },
            { isOnline(appCtx) },
        )

    /**
     * A session for a lapsed account: its Google auth is limited to the account stored for this
     * install.
     */
    private fun lapsedSession(activity: Activity): LicenseSession {
        val known = AccountInfoStore.load(appCtx)
        val impl = GoogleAuthImpl(activity)
        val sameAccountOnly = object : GoogleAuth by impl {
            override suspend fun idToken(forceRefresh: Boolean): AuthOutcome {
                // Without a stored account there is no account to re-ask for.
                if (known == null) return AuthOutcome.NoAccount
                return impl.idToken(forceRefresh)
            }
        }
        return LicenseSession(
            capturingAuth(sameAccountOnly),
            LicenseClient(),
            store,
            { System.currentTimeMillis() },
            { isOnline(appCtx) },
        )
    }

    /**
     * Refresh the cached state while online. Skips when offline or when there is neither a cached
     * license nor a lapsed account.
     *
     * - A lapsed account outside a checkout window re-asks the server only when
     *   [shouldReaskLapsed] allows it.
     * - Inside a checkout window a bounded confirm-poll runs (at most [CHECKOUT_POLL_TRIES]
     *   attempts, [CHECKOUT_POLL_INTERVAL_MS] apart) until the checkout settles or the window ends.
     * - Otherwise a reconcile runs at most every 5 minutes unless [force] is set, forcing a core
     *   renew when [CoreRefreshPolicy.needsCoreRefresh] says one is due.
     *
     * [recheck] (the Subscription page) asks like [reaskLapsed].
     */
    suspend fun syncNow(activity: Activity, force: Boolean = false, reaskLapsed: Boolean = false, recheck: Boolean = false) {
        val env = runCatching { store.loadEnvelope() }.getOrNull()
        val license = env?.let { runCatching { LicenseSigning.verifyAndParse(it) }.getOrNull() }
        val lapsed = isLapsedWithoutLicense(license, store.loadPlanStatus().second)
        val online = isOnline(appCtx)

        if (!online || (license == null && !lapsed)) {
            KmLog.i("KM_License", "syncNow skipped: cached=${license != null} online=$online")
            return
        }
        val now = System.currentTimeMillis()

        // Inside a checkout window this branch is skipped, and the confirm-poll below re-asks for
        // lapsed accounts instead.
        if (lapsed && !isInCheckoutWindow(CheckoutPrefs.pendingSince(appCtx), now)) {
            // lastSyncMs starts at 0, so the first call sees a very large elapsed time.
            val elapsed = now - lastSyncMs
            if (!shouldReaskLapsed(reaskLapsed || recheck, force, elapsed)) return
            lastSyncMs = now
            lastLapsedAskMs = now
            // Any failure yields null, which is logged as "failed", and the panel is still
            // reloaded.
            val state = runCatching {
                lapsedSession(activity).reactivateLapsed(
                    deviceInfo(),
                    freshCachedToken(3_000_000L),
                    true,
                )
            }.getOrNull()
            KmLog.i("KM_License", "lapsed account without a license re-asked the server: ${state ?: "failed"}")
            // WRONG_DEVICE here means the entitlement is back but another install holds the seat.
            if ((state as? LicenseState.Gated)?.reason == GateReason.WRONG_DEVICE) {
                offerTransfer("the entitlement is back")
            }
            reload()
            return
        }

        // Checkout confirm-poll: one at a time, bounded by CHECKOUT_POLL_TRIES and the checkout window.
        if (isInCheckoutWindow(CheckoutPrefs.pendingSince(appCtx), now)) {
            // A second syncNow during a running poll returns at once. The finally block clears the
            // flag and confirming even when delay is cancelled.
            if (pollingCheckout) return
            pollingCheckout = true
            _confirming.value = true
            try {
                val activeSession = session(activity)
                val lapsedSession = lapsedSession(activity)
                // Only the first lapsed attempt without a cached token may ask for a new one.
                var lapsedTokenInvocationUsed = false
                // Baseline captured before any reconcile can overwrite the cache.
                val preExp = CheckoutPrefs.preExp(appCtx)
                val preLapsed = CheckoutPrefs.preLapsed(appCtx)
                for (i in 0 until CHECKOUT_POLL_TRIES) {
                    // A failed attempt yields null and the poll goes on.
                    val result = runCatching {
                        val currentLicense = store.loadEnvelope()?.let { LicenseSigning.verifyAndParse(it) }
                        if (!isLapsedWithoutLicense(currentLicense, store.loadPlanStatus().second)) {
                            // A license that is no longer lapsed takes the normal reconcile, with
                            // the default 5-minute token age.
                            return@runCatching activeSession.syncReconcile(deviceInfo(), freshCachedToken())
                        }
                        // While lapsed, lapsedPollAsks decides from the attempt index and the time
                        // since the last ask. A skipped attempt counts as a null result and the
                        // poll goes on.
                        if (!lapsedPollAsks(i, CHECKOUT_POLL_TRIES, System.currentTimeMillis() - lastLapsedAskMs)) {
                            return@runCatching null
                        }
                        lastLapsedAskMs = System.currentTimeMillis()
                        val cachedLapsedToken = freshCachedToken(3_000_000L)
                        val info = deviceInfo()
                        val allowLapsedInvocation =
                            cachedLapsedToken == null && !lapsedTokenInvocationUsed
                        val state = lapsedSession.reactivateLapsed(
                            info,
                            cachedLapsedToken,
                            allowLapsedInvocation,
                        )
                        // After one attempt has run without a cached token, later attempts pass
                        // false, so the user is asked for a new token at most once per poll.
                        if (cachedLapsedToken == null) lapsedTokenInvocationUsed = true
                        state
                    }.getOrNull()
                    val reason = (result as? LicenseState.Gated)?.reason
                    // Reload after every attempt so the panel tracks progress; currentExp below
                    // then reads whatever the reconcile stored.
                    reload(ShapeTrigger.USER_ACCOUNT_ACTION)
                    if (checkoutSettled(currentExp(), preExp, reason, preLapsed)) {
                        CheckoutPrefs.clear(appCtx)
                        if (reason == GateReason.WRONG_DEVICE) offerTransfer("checkout landed")
                        return
                    }
                    // Leaving the window drops the pending checkout. Running out of tries does not
                    // clear it, so a later syncNow inside the window polls again.
                    if (!isInCheckoutWindow(CheckoutPrefs.pendingSince(appCtx), System.currentTimeMillis())) {
                        CheckoutPrefs.clear(appCtx)
                        return
                    }
                    // Runs after every unsettled attempt, the last one included. This bounds the
                    // poll to about 15 × 2 s = 30 s plus request time.
                    delay(CHECKOUT_POLL_INTERVAL_MS)
                }
            } finally {
                pollingCheckout = false
                _confirming.value = false
            }
            return
        }

        // A failing policy lookup counts as no refresh due, so no renew is forced.
        val coreRefreshDue = runCatching {
            CoreRefreshPolicy.needsCoreRefresh(
                AaInfo.androidAutoVersion(appCtx),
                store.loadCoreAaVer(),
                store.loadCoreDelivery() != null,
                now,
                store.loadCoreCheckAt(),
            )
        }.getOrDefault(false)

        // Throttle: without force, a reconcile runs at most once per 300_000 ms (5 minutes) since
        // lastSyncMs. The core-refresh check above is only computed here; the check time is saved
        // below only when the reconcile goes ahead.
        if (!force && now - lastSyncMs < 300_000L) return
        if (coreRefreshDue) {
            // The check time is saved before the renew, and a failed reconcile is swallowed below,
            // so a failed renew still counts as this round's check.
            store.saveCoreCheckAt(now)
            KmLog.i("KM_License", "core refresh due (AA changed or 24h recheck) -> forcing renew to refresh corePtr")
        }
        lastSyncMs = now
        try {
            session(activity).syncReconcile(
                deviceInfo(),
                freshCachedToken(),
                coreRefreshDue,
            )
        } catch (_: Throwable) {
            // A failed reconcile keeps the cached state; the panel is re-rendered below.
        }
        if (coreRefreshDue) {
            KmLog.i("KM_License", "after forced renew: corePtr=${store.loadCoreDelivery()?.corePtr?.version} coreAaVer=${store.loadCoreAaVer()}")
        }
        reload()
    }

    /**
     * User-confirmed move of the account's seat to this install, using a cached token if one is
     * still usable. The UI state is reloaded afterwards.
     */
    suspend fun transfer(activity: Activity): LicenseState {
        val fresh = freshCachedToken(3_000_000L)
        val state = session(activity).transfer(deviceInfo(), fresh)
        reload(ShapeTrigger.USER_ACCOUNT_ACTION)
        return state
    }

    private companion object {
        const val CHECKOUT_POLL_INTERVAL_MS = 2_000L
        /**
         * 15 tries at 2_000 ms apart bound the confirm-poll to about 30 s of waiting.
         */
        const val CHECKOUT_POLL_TRIES = 15
    }
}
