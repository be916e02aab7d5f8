package com.pelrotia.coreapi.config

/**
 * Home-screen wallpaper source on the car display.
 *
 *   [WALLPAPER_MODE_PHONE]   — use the phone's wallpaper; the default mode.
 *   [WALLPAPER_MODE_CUSTOM]  — use the custom wallpaper file ([WallpaperFile]).
 *   [WALLPAPER_MODE_RENEWAL] — build the car wallpaper from the phone wallpaper.
 *
 * Not backed up.
 */
object WallpaperMode : StringCfg(
    key = "wallpaper_mode",
    default = WALLPAPER_MODE_PHONE,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = false,
)
