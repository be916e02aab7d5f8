package com.pelrotia.license

/**
 * Purchase-card model for the subscription selector: whether the annual plan is shown and
 * enabled, and how the 5-year card is presented.
 */
data class SubscriptionPlans(
    val showAnnual: Boolean,
    val annualEnabled: Boolean,
    val fiveYear: FiveYearCardMode,
)
