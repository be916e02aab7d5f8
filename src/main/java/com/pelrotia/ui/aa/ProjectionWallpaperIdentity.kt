package com.pelrotia.ui.aa

import android.content.SharedPreferences
import com.pelrotia.coreapi.config.WallpaperMode

/** Identity of what a projection display should show. Equality decides when the wallpaper must be redrawn. */
fun wallpaperIdentity(
    width: Int,
    height: Int,
    prefs: SharedPreferences,
    launcherMissing: Boolean = false,
) = WallpaperIdentity(
    width = width,
    height = height,
    mode = WallpaperMode.get(prefs) ?: "phone",
    launcherMissing = launcherMissing,
)

/**
 * Why the wallpaper must be redrawn, as a diagnostic line (null when [shown] already shows
 * [wanted]).
 */
fun wallpaperRedrawReason(shown: WallpaperIdentity?, wanted: WallpaperIdentity): String? = when {
    shown == null -> "nothing drawn yet (first attempt, previous attempt failed, or surface released)"
    shown.width != wanted.width || shown.height != wanted.height ->
        "display size changed: ${shown.width}x${shown.height} -> ${wanted.width}x${wanted.height}"
    shown.mode != wanted.mode -> "wallpaper mode changed: ${shown.mode} -> ${wanted.mode}"
    // Size and mode are checked first, so when several fields change at once the reason names the
    // earliest one that differs.
    shown.launcherMissing != wanted.launcherMissing ->
        if (wanted.launcherMissing) "nothing to open: drawing the KM Launcher hint"
        else "a launch target appeared: clearing the KM Launcher hint"
    // Catches any difference the checks above do not name, so every change in identity still
    // forces a redraw.
    shown != wanted -> "wallpaper identity changed: $shown -> $wanted"
    else -> null
}
