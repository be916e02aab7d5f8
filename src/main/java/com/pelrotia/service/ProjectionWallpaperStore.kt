/*
 * Copies a user-picked image from a content URI into one fixed file in the app's files directory,
 * then finds it again for projected displays. importCustom writes that file and returns its name.
 * resolveActiveFile joins a stored name onto the same CUSTOM_DIR, so the two must agree on that
 * directory.
 */
package com.pelrotia.service

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import com.pelrotia.coreapi.config.WallpaperFile
import com.pelrotia.coreapi.config.WallpaperMode
import java.io.File

/**
 * Persists the exact user-selected wallpaper bytes in app-owned storage so
 * later use never depends on a content URI.
 */
object ProjectionWallpaperStore {

    private const val CUSTOM_DIR = "projection_wallpaper"
    private const val CUSTOM_FILE = "custom.img"

    /**
     * 32 shl 20 is 33,554,432 bytes. The limit is checked on the copied file, after the whole
     * stream has been written.
     */
    private const val MAX_BYTES = 32L shl 20 // 32 MiB

    /**
     * Copies [uri]'s bytes into app-owned storage, replacing any previous
     * custom image. Returns null when the source cannot be read or decoded
     * as an image.
     */
    fun importCustom(context: Context, uri: Uri): String? {
        val dir = File(context.filesDir, CUSTOM_DIR).apply { mkdirs() }
        val target = File(dir, CUSTOM_FILE)
        val staging = File(dir, "$CUSTOM_FILE.tmp")
        val valid = runCatching {
            // A null stream from the resolver throws here, so runCatching turns it, and any read
            // or write error, into false.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                staging.outputStream().use { output -> input.copyTo(output) }
            }
            if (staging.length() > MAX_BYTES) {
                false
            } else {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(staging.absolutePath, options)
                // Only the header is decoded, and the width and height come out positive only when
                // BitmapFactory recognizes an image.
                options.outWidth > 0 && options.outHeight > 0
            }
        }.getOrDefault(false)
        if (!valid) {
            staging.delete() // half-copied or undecodable bytes must never linger
            return null
        }
        if (!staging.renameTo(target)) {
            staging.delete()
            return null
        }
        return CUSTOM_FILE
    }

    /**
     * The file to use on projected displays, or null when the built-in
     * default applies (custom mode not selected, no file stored, or the
     * stored file is missing).
     */
    fun resolveActiveFile(context: Context, prefs: SharedPreferences): File? {
        if (WallpaperMode.get(prefs) != "custom") return null
        val name = WallpaperFile.get(prefs) ?: return null
        val file = File(File(context.filesDir, CUSTOM_DIR), name)
        return file.takeIf { it.exists() }
    }
}
