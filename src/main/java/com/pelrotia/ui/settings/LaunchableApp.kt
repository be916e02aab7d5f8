package com.pelrotia.ui.settings

import androidx.compose.ui.graphics.ImageBitmap

/** A launchable app row in the package picker: package id, label, and an optional icon. */
data class LaunchableApp(val pkg: String, val label: String, val icon: ImageBitmap? = null)
