package com.pelrotia.ui.aa

// 壁纸标识：像素尺寸 + 供图模式 + KM Launcher 是否缺失。
data class WallpaperIdentity(
    val width: Int,
    val height: Int,
    val mode: String,
    val launcherMissing: Boolean = false,
)
