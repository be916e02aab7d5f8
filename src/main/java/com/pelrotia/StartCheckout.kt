package com.pelrotia

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import com.pelrotia.license.CheckoutResult
import com.pelrotia.license.LicenseController
import com.pelrotia.util.openUrlOrCopy

/**
 * Starts a checkout for [plan] and, on success, opens the checkout URL.
 * On error it shows a toast, telling "already owned" apart from other failures.
 */
internal suspend fun startCheckoutAndOpen(
    licenseController: LicenseController,
    activity: Activity,
    plan: String,
    ctx: Context,
    resources: Resources,
) {
    // Only success opens a URL; every error ends in a toast.
    when (val r = licenseController.startCheckout(activity, plan)) {
        is CheckoutResult.Ok -> openUrlOrCopy(activity, r.checkoutUrl)
        is CheckoutResult.Err -> {
            // Both "already_lifetime" and "already_active" show the already-owned text; any other
            // code gets the generic failure.
            val msg = when (r.code) {
                "already_lifetime", "already_active" ->
                    resources.getString(R.string.checkout_already_owned)
                else -> resources.getString(R.string.checkout_failed)
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }
}
