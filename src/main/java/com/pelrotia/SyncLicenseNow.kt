/*
 * Runs one license sync through LicenseController, bound to the given activity, for
 * package-internal callers.
 */
package com.pelrotia

import android.app.Activity
import com.pelrotia.license.LicenseController

/** One-shot license re-sync. */
internal suspend fun syncLicenseNow(licenseController: LicenseController, activity: Activity) {
    licenseController.syncNow(activity)
}
