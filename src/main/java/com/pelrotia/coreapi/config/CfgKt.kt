@file:JvmName("CfgKt")

package com.pelrotia.coreapi.config

/** SharedPreferences file holding the projection settings. */
const val FILE_PROJECTION = "km_display"

/** Values of [WallpaperMode]. */
const val WALLPAPER_MODE_PHONE = "phone"
/**
 * These strings are stored in the wallpaper_mode row, so renaming them orphans saved values.
 */
const val WALLPAPER_MODE_CUSTOM = "custom"
const val WALLPAPER_MODE_RENEWAL = "renewal"
