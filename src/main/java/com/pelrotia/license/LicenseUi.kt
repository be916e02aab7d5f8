package com.pelrotia.license

/** Derived UI state for the Account section. Pure. */
fun licenseUiState(
    cached: License?,
    now: Long,
    deviceFp: String,
    entitlementStatus: String? = null,
): LicenseUiState = when {
    // server confirmed lapsed even though no license is cached
    isLapsedWithoutLicense(cached, entitlementStatus) -> LicenseUiState.Expired
    cached == null -> LicenseUiState.SignedOut
    // Device mismatch is checked before any server status, so a lifetime or active status never
    // shows on another device.
    cached.deviceFp != deviceFp -> LicenseUiState.WrongDevice
    // Server-confirmed slot lapse: this device must not present as Active.
    entitlementStatus == "device_inactive" -> LicenseUiState.WrongDevice
    entitlementStatus == "expired" -> LicenseUiState.Expired
    entitlementStatus == "lifetime" -> LicenseUiState.Lifetime
    // This runs only after the server statuses, so a lifetime status wins over a past
    // entitlementExp; exp equal to now counts as expired.
    now >= cached.entitlementExp -> LicenseUiState.Expired
    // Notice derives from the local clock.
    else -> LicenseUiState.Active(cached.entitlementExp, expiryNotice(daysUntil(now, cached.entitlementExp)))
}

/**
 * True when the server says this account lapsed (`entitlement_status == "expired"`) while
 * there is no cached license.
 */
fun isLapsedWithoutLicense(cached: License?, entitlementStatus: String?): Boolean =
    cached == null && entitlementStatus == "expired"

/**
 * Partial days round up: 1 ms left gives 1, one day plus 1 ms gives 2, and past or equal expiry
 * gives 0.
 */
fun daysUntil(now: Long, exp: Long): Int =
    if (exp <= now) 0 else (((exp - now + 86_400_000L - 1) / 86_400_000L)).toInt()

/**
 * 8 or more days gives None, 4 to 7 gives Soft, and 0 to 3 gives Urgent.
 */
fun expiryNotice(remainingDays: Int): ExpiryNotice = when {
    remainingDays > 7 -> ExpiryNotice.None
    remainingDays > 3 -> ExpiryNotice.Soft
    else -> ExpiryNotice.Urgent
}

/**
 * Floor division, so 729 days gives 1.
 */
fun yearsUntil(remainingDays: Int): Int = remainingDays / 365

/** Derived plan-card flags. Pure. */
fun subscriptionPlans(entitlementStatus: String?, plan: String?): SubscriptionPlans = when {
    entitlementStatus == "lifetime" -> SubscriptionPlans(false, false, FiveYearCardMode.LIFETIME_OWNED)
    entitlementStatus == "active" && plan == "five_year" -> SubscriptionPlans(true, false, FiveYearCardMode.CURRENT)
    entitlementStatus == "active" && plan == "annual" -> SubscriptionPlans(true, false, FiveYearCardMode.UPGRADE)
    // Any other active plan, including a null plan, offers buying the five-year card.
    entitlementStatus == "active" -> SubscriptionPlans(true, false, FiveYearCardMode.BUY)
    else -> SubscriptionPlans(true, true, FiveYearCardMode.BUY)
}

fun LicenseUiState.accountAction(): AccountAction = when (this) {
    is LicenseUiState.SignedOut, is LicenseUiState.WrongDevice -> AccountAction.SIGN_IN
    is LicenseUiState.Expired -> AccountAction.RENEW
    is LicenseUiState.Active, is LicenseUiState.Lifetime -> AccountAction.NONE
}

/**
 * Decide the To-do list for a destination. Pure.
 *
 * An expired license takes precedence over the advisory renew-soon todo.
 */
fun decideTodos(
    isDeployed: Boolean,
    ui: LicenseUiState,
): List<TodoItem> {
    if (!isDeployed) return emptyList()
    return when {
        ui.accountAction() == AccountAction.RENEW -> listOf(TodoItem(TodoKind.RENEW_EXPIRED))
        ui is LicenseUiState.Active && ui.notice != ExpiryNotice.None ->
            listOf(TodoItem(TodoKind.RENEW_SOON))
        else -> emptyList()
    }
}
