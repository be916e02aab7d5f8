package com.pelrotia.coreapi.config

/**
 * Path of the user's custom home-screen wallpaper file on the car display.
 * Absent row => no custom wallpaper picked yet. Not backed up.
 */
object WallpaperFile : StringCfg(
    key = "wallpaper_file",
    default = null,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = false,
)
