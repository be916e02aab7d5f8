package com.pelrotia.service

import com.google.android.apps.auto.sdk.CarActivity
import com.google.android.apps.auto.sdk.CarActivityService
import com.pelrotia.ui.aa.KmDisplayActivity

/**
 * The car activity service Android Auto binds to: it hosts [KmDisplayActivity] on the car screen.
 * RenameMigration turns this component off (and back on) by its class name.
 */
class AaActivityService : CarActivityService() {
    override fun getCarActivity(): Class<out CarActivity> = KmDisplayActivity::class.java
}
