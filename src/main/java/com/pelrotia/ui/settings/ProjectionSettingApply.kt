package com.pelrotia.ui.settings

/** When a changed projection setting takes effect. */
enum class ProjectionSettingApply {
    /**
     * Restarts without waiting, unlike RESTART_GEARHEAD_WHEN_FREE.
     */
    RESTART_GEARHEAD_NOW,

    RESTART_GEARHEAD_WHEN_FREE,

    NEXT_CAR_CONNECTION,

    IMMEDIATE,

    LIVE_KEY_ROUTER,
}
