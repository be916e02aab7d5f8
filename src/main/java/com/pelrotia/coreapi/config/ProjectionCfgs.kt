package com.pelrotia.coreapi.config

/**
 * Single source of truth tying each [Cfg] to an enumeration hook.
 *
 * [all]    — every defined cfg.
 * [backup] — only those with `backup = true`.
 * [byKey]  — key → Cfg lookup.
 */
object ProjectionCfgs {
    val all: List<Cfg<*>> = listOf(
        MirrorEnabled,
        StartupApp,
        HomeApp,
        DisplayDpi,
        AaUiDpi,
        KeepAliveSeconds,
        SquareCorners,
        NativeAaLayout,
        DisplayImePolicy,
        CreateVirtualDisplayBefore,
        DestroyVirtualDisplayAfter,
        WallpaperMode,
        WallpaperFile,
        AppLocale,
        KeyShortcutsJson,
        DrivingStateJson,
    )

    /**
     * WallpaperMode and WallpaperFile have backup = false and are left out.
     */
    val backup: List<Cfg<*>> = all.filter { it.backup }
    /**
     * associateBy keeps the last cfg for a duplicate key, so keys must stay unique.
     */
    val byKey: Map<String, Cfg<*>> = all.associateBy { it.key }
}
