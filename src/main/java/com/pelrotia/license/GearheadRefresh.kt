package com.pelrotia.license

/** What a product-shape settle does about the running gearhead. */
enum class GearheadRefresh {
    NONE,
    DEFER_SESSION_ACTIVE,
    DEFER_CAR_CONNECTED,
    RESTART_NOW,
    RESTART_NOW_CUTTING_SESSION,
}
