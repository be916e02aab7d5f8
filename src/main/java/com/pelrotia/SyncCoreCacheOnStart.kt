package com.pelrotia

import android.app.Activity
import com.pelrotia.engine.CoreCacheSync
import com.pelrotia.license.LicenseController

/**
 * Syncs the license state, then syncs the core cache in the background.
 */
internal suspend fun syncCoreCacheOnStart(licenseController: LicenseController, activity: Activity) {
    // Awaited first, so the cache sync starts only after the license sync returns.
    licenseController.syncNow(activity)
    CoreCacheSync.syncInBackground(activity.applicationContext)
}
