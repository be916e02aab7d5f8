package com.pelrotia.license

/**
 * Combines [GoogleAuth], [LicenseApi] and [LicenseStore]: activates or renews
 * the device licence and validates the stored envelope. Each call takes a
 * [DeviceInfo]: the device fingerprint, public key, profile and aaVer.
 *
 * The server returns a signed envelope on each activate/renew; it is parsed
 * and checked against this device's fingerprint before the device counts as
 * entitled.
 */
class LicenseSession(
    private val auth: GoogleAuth,
    private val api: LicenseApi,
    private val store: LicenseStore,
    private val now: () -> Long,
    private val isOnline: () -> Boolean,
    private val parse: (String) -> License? =
        LicenseSigning::parse,
) {

    private suspend fun drive(
        dev: DeviceInfo,
        renew: Boolean,
        force: Boolean = false,
        silent: Boolean = false,
        presetToken: String? = null,
    ): LicenseState {
        // [presetToken]: a Google ID token the caller already obtained. When it is
        // null a token is requested from [auth], passing [silent].
        val id = presetToken ?: when (val a = auth.idToken(silent)) {
            is AuthOutcome.Token -> a.idToken
            AuthOutcome.NoAccount -> return LicenseState.Gated(GateReason.NO_GOOGLE_ACCOUNT)
            is AuthOutcome.Failed -> return LicenseState.Gated(
                when (a.kind) {
                    AuthOutcome.FailKind.CANCELLED -> GateReason.SIGN_IN_CANCELLED // user-initiated
                    AuthOutcome.FailKind.NETWORK -> GateReason.NETWORK_ERROR // device offline
                    // No Google Play services, so sign-in can't launch.
                    AuthOutcome.FailKind.NO_GMS -> GateReason.NO_GMS
                    // Timeout or unexpected auth error.
                    AuthOutcome.FailKind.TIMEOUT, AuthOutcome.FailKind.UNKNOWN -> GateReason.SIGN_IN_FAILED
                },
            )
        }
        return when (val r = if (renew) {
            api.renew(id, dev.fp, dev.pubB64, dev.profile, dev.aaVer)
        } else {
            api.activate(id, dev.fp, dev.pubB64, dev.profile, force, dev.aaVer)
        }) {
            is LicenseResult.Ok -> {
                // The envelope is stored before it is parsed and checked, so it stays on disk even
                // when the check below gates with NO_LICENSE.
                store.saveEnvelope(r.envelopeJson)
                // Capture `plan` + the server's `entitlement.status`.
                store.savePlanStatus(r.plan, r.entitlementStatus)
                // Save the delivered core bundle keyed by this install's aaVer.
                val cp = r.corePtr
                val kW = r.coreKeyWrapped
                // The bundle is saved only when both pointer and wrapped key arrive; a partial
                // delivery leaves any previously cached bundle untouched.
                if (cp != null && kW != null) {
                    store.saveCoreDelivery(CoreBundle(cp, kW), dev.aaVer)
                }
                // Check the envelope belongs to this device and its token is unexpired.
                val lic = parse(r.envelopeJson)
                // All three must hold: an unparsable envelope, another device's fingerprint, or a
                // token expiring exactly at now() all gate.
                if (lic != null && lic.deviceFp == dev.fp && now() < lic.tokenExp) {
                    LicenseState.Entitled(lic.entitlementExp)
                } else {
                    LicenseState.Gated(GateReason.NO_LICENSE)
                }
            }
            is LicenseResult.Err -> {
                // Persisting "device_inactive" makes later refresh calls gate DEVICE_INACTIVE
                // locally while an envelope is stored, without contacting the server.
                if (r.code == "device_inactive") markDeviceInactive()
                // too_many_devices while the stored status is "expired": clear that
                // stale status, keeping the plan.
                if (r.code == "too_many_devices" && store.loadPlanStatus().second == "expired") {
                    store.savePlanStatus(store.loadPlanStatus().first, null)
                }
                // Server reports the entitlement as lapsed: record it and drop the
                // cached core bundle.
                if (r.code == "expired") {
                    store.savePlanStatus(store.loadPlanStatus().first, "expired")
                    store.clearCoreDelivery()
                }
                // Any error code not listed here, including unrecognised ones, gates NO_LICENSE.
                LicenseState.Gated(
                    when (r.code) {
                        "device_inactive" -> GateReason.DEVICE_INACTIVE
                        "too_many_devices" -> GateReason.WRONG_DEVICE
                        "expired" -> GateReason.ENTITLEMENT_EXPIRED
                        else -> GateReason.NO_LICENSE
                    },
                )
            }
        }
    }

    /**
     * Records the device as inactive (keeping the stored plan) and clears the
     * cached core bundle.
     */
    private fun markDeviceInactive() {
        // Only the status changes; the first element of loadPlanStatus (the plan) is written back
        // unchanged.
        store.savePlanStatus(store.loadPlanStatus().first, "device_inactive")
        store.clearCoreDelivery()
    }

    /**
     * Re-activates only when the device lapsed without a licence
     * ([isLapsedWithoutLicense]); otherwise gates NO_LICENSE without reaching
     * [drive]. Needs either a [presetToken] or [silentSignIn]; the activation
     * itself always signs in silently.
     */
    suspend fun reactivateLapsed(
        dev: DeviceInfo,
        presetToken: String?,
        silentSignIn: Boolean,
    ): LicenseState {
        val env = store.loadEnvelope()
        if (!isLapsedWithoutLicense(env?.let(parse), store.loadPlanStatus().second)) {
            return LicenseState.Gated(GateReason.NO_LICENSE)
        }
        // No token and no silent sign-in allowed: nothing to activate with.
        if (presetToken == null && !silentSignIn) {
            return LicenseState.Gated(GateReason.NO_LICENSE)
        }
        // Activation always signs in silently, even when silentSignIn is true and no token was
        // preset.
        return drive(dev, renew = false, silent = true, presetToken = presetToken)
    }

    /**
     * Redeems `code`, then activates or renews so the new entitlement lands
     * on-device. The same Google ID token is used for [LicenseApi.redeem] and
     * for [drive].
     */
    suspend fun redeem(
        dev: DeviceInfo,
        code: String,
        presetToken: String? = null,
    ): RedeemOutcome {
        // Interactive sign-in; every outcome other than a token, including cancel and network
        // failure, becomes NeedsLogin.
        val id = presetToken ?: when (val a = auth.idToken(false)) {
            is AuthOutcome.Token -> a.idToken
            else -> return RedeemOutcome.NeedsLogin
        }
        // The code is redeemed before any activate or renew, so a later gate still leaves the
        // redemption done on the server.
        val r = when (val res = api.redeem(id, code)) {
            is RedeemResult.Err -> return RedeemOutcome.Error(res.code)
            is RedeemResult.Ok -> res
        }
        // Renew when the stored envelope belongs to this device; otherwise activate.
        val deviceFp = store.loadEnvelope()?.let(parse)?.deviceFp
        val onExistingGrant = deviceFp == dev.fp
        // The token from sign-in or preset is reused, so drive never calls auth here.
        return when (val state = drive(dev, renew = onExistingGrant,
            presetToken = id)) {
            is LicenseState.Entitled -> RedeemOutcome.Success(r.entitlementExp)
            is LicenseState.Gated -> when (state.reason) {
                // Only WRONG_DEVICE maps to a transfer prompt; every other gate reason becomes
                // "refresh_failed".
                GateReason.WRONG_DEVICE -> RedeemOutcome.NeedsTransfer
                else -> RedeemOutcome.Error("refresh_failed")
            }
        }
    }

    /**
     * Decides from the stored envelope and plan status whether the device stays
     * entitled, needs activation or renewal, or is gated.
     */
    suspend fun refresh(dev: DeviceInfo): LicenseState {
        val env = store.loadEnvelope()
        val lic = env?.let(parse)
        val (_, status) = store.loadPlanStatus()
        // A stored inactive/expired status gates even with an envelope on hand.
        if (lic != null && status == "device_inactive") {
            return LicenseState.Gated(GateReason.DEVICE_INACTIVE)
        }
        if (lic != null && status == "expired") {
            return LicenseState.Gated(GateReason.ENTITLEMENT_EXPIRED)
        }
        // now() and isOnline() are each read once for this decision.
        return when (val a = decideLicenseAction(
            license = lic,
            nowMs = now(),
            isOnline = isOnline(),
            deviceFp = dev.fp,
        )) {
            is LicenseAction.Entitled -> LicenseState.Entitled(a.entitlementExp)
            is LicenseAction.Activate -> drive(dev, renew = false)
            is LicenseAction.Renew -> drive(dev, renew = true)
            is LicenseAction.Gate -> LicenseState.Gated(a.reason)
        }
    }

    /** Renews against the server with silent sign-in. */
    suspend fun syncOnline(dev: DeviceInfo, presetToken: String? = null): LicenseState {
        return drive(
            dev,
            renew = true,
            silent = true,
            presetToken = presetToken,
        )
    }

    /**
     * Asks the server for the current device and entitlement state. Gates on an
     * inactive device or a lapsed entitlement; renews silently only when forced,
     * when the entitlement needs it, or when the stored token has expired.
     */
    suspend fun syncReconcile(
        dev: DeviceInfo,
        presetToken: String? = null,
        forceRenew: Boolean = false,
    ): LicenseState {
        // Without a stored, parsable envelope no server check is made.
        val env = store.loadEnvelope() ?: return LicenseState.Gated(GateReason.NO_LICENSE)
        val lic = parse(env) ?: return LicenseState.Gated(GateReason.NO_LICENSE)
        // The check uses the account and fingerprint from the stored envelope, not dev.fp.
        val check = api.checkDevice(lic.accountId, lic.deviceFp)
        if (check.device == DeviceStatus.INACTIVE) {
            markDeviceInactive()
            return LicenseState.Gated(GateReason.DEVICE_INACTIVE)
        }
        // Server-reported lapse (status "expired" or exp already past): save and gate.
        if (check.entitlement.status == "expired" ||
            (check.entitlement.exp != null && check.entitlement.exp <= now())
        ) {
            // Unlike markDeviceInactive, this replaces the cached plan with the server's plan.
            store.savePlanStatus(check.entitlement.plan, "expired")
            store.clearCoreDelivery()
            return LicenseState.Gated(GateReason.ENTITLEMENT_EXPIRED)
        }
        val (cachedPlan, cachedEntitlementStatus) = store.loadPlanStatus()
        // Renewal runs when forced, when needsRenew says so, or when the stored token has reached
        // its expiry; otherwise the stored entitlement expiry is returned without a server write.
        if (!forceRenew &&
            !needsRenew(cachedEntitlementStatus, cachedPlan, lic.entitlementExp, check.entitlement) &&
            now() < lic.tokenExp
        ) {
            return LicenseState.Entitled(lic.entitlementExp)
        }
        return drive(dev, renew = true, silent = true, presetToken = presetToken)
    }

    /**
     * Revocation check: returns false without a valid stored envelope, and marks
     * the device inactive and returns false when the server reports it INACTIVE.
     */
    suspend fun syncRevocation(): Boolean {
        val env = store.loadEnvelope() ?: return false
        val lic = parse(env) ?: return false
        // Only INACTIVE returns false; any other device status returns true, with no expiry check.
        return if (api.checkDevice(lic.accountId, lic.deviceFp).device == DeviceStatus.INACTIVE) {
            markDeviceInactive()
            false
        } else {
            true
        }
    }

    /** Activates this device with `force` set, transferring the licence to it. */
    suspend fun transfer(dev: DeviceInfo, presetToken: String? = null): LicenseState =
        drive(dev, renew = false, force = true, presetToken = presetToken)
}
