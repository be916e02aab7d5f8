package com.pelrotia.coreapi.input

/**
 * Key indicator broadcast sent to Gearhead. Every broadcast carries the current control
 * token and is limited to the Gearhead package via Intent.setPackage.
 */
object KeyIndicatorContract {
    /**
     * These action and extra names are the wire contract with the receiver. Renaming any of them
     * breaks delivery.
     */
    const val ACTION_EVENT = "com.pelrotia.action.KEY_INDICATOR_EVENT"
    const val GEARHEAD_PACKAGE = "com.google.android.projection.gearhead"

    const val EXTRA_KEY_CODE = "com.pelrotia.extra.KEY_INDICATOR_KEY_CODE"
    const val EXTRA_EVENT_KIND = "com.pelrotia.extra.KEY_INDICATOR_EVENT_KIND"
    const val EXTRA_EVENT_TIME_MS = "com.pelrotia.extra.KEY_INDICATOR_EVENT_TIME_MS"
    const val EXTRA_CONTROL_TOKEN = "com.pelrotia.extra.KEY_INDICATOR_CONTROL_TOKEN"
}
