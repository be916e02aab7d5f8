package com.pelrotia.ui.home

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelrotia.coreapi.KmLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Loads the promo list (falling back to the last cached copy when the fetch fails), picks the entry
 * to show and downloads promo images into a disk cache.
 */
object PromoRepository {

    /** Promo list endpoint; the system property `pelrotia.promo.url` overrides it. */
    val ENDPOINT: String
        get() = System.getProperty("pelrotia.promo.url", "https://api.app-backend.example/v1/promo")
    private const val APP_KEY = "auto" // App identifier sent with the request.
    private const val TAG = "KM_Promo"
    private const val MAX_IMAGE_BYTES = 2 * 1024 * 1024

    /**
     * The list lives in filesDir, which the system does not clear, so the offline fallback
     * survives cache trimming.
     */
    private fun cacheFile(ctx: Context): File = File(ctx.filesDir, "koala/promo.json")

    /** First entry that is neither dismissed nor hidden because its counterpart is installed. Null = show nothing. */
    fun choose(
        items: List<PromoItem>,
        installed: (String) -> Boolean,
        dismissed: Set<String>,
    ): PromoItem? = items.firstOrNull { item ->
        item.id !in dismissed && (item.hideIfInstalled == null || !installed(item.hideIfInstalled))
    }

    /**
     * Fetches the list for the app and the current locale; on success the response is cached on disk.
     * If the fetch fails, the last cached list is used.
     */
    fun load(ctx: Context): List<PromoItem> {
        // The locale tag is URL-encoded so it is safe in the query string, e.g. "en-US" gives
        // lang=en-US.
        val lang = URLEncoder.encode(
            ctx.resources.configuration.locales[0].toLanguageTag(), "UTF-8"
        )
        val url = "$ENDPOINT?app=$APP_KEY&lang=$lang"
        val fresh: String? = runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            try {
                // Any non-200 status, including redirects, counts as a failed fetch and falls back
                // to the cached list.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) error("http ${conn.responseCode}")
                conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } finally {
                conn.disconnect()
            }
        }.getOrElse {
            KmLog.w(TAG, "promo fetch failed, using the cached list: ${it.message}")
            null
        }

        if (fresh != null) {
            val f = cacheFile(ctx)
            // A failed cache write is ignored; the fresh list is still returned.
            runCatching { f.parentFile?.mkdirs(); f.writeText(fresh) }
            // Any 200 body is cached, even one that parses to an empty list.
            return parse(fresh)
        }
        // Offline fallback: the cache from the previous successful fetch (or nothing if there is no cache).
        return runCatching { parse(cacheFile(ctx).readText()) }.getOrDefault(emptyList())
    }

    fun parse(json: String): List<PromoItem> {
        // A missing "promos" array or invalid JSON yields an empty list instead of throwing.
        val arr = runCatching { JSONObject(json).getJSONArray("promos") }.getOrNull() ?: return emptyList()
        val out = ArrayList<PromoItem>()
        for (i in 0 until arr.length()) {
            runCatching {
                // Optional string field: missing, null or blank → null.
                fun opt(obj: JSONObject, key: String): String? =
                    if (obj.isNull(key)) null else obj.optString(key).takeIf { it.isNotBlank() }

                val o = arr.getJSONObject(i)
                // A non-https icon is dropped to null; the item itself is still kept.
                val iconUrl = opt(o, "icon")?.takeIf { it.startsWith("https://") }
                out += PromoItem(
                    id = o.getString("id").also { require(it.isNotBlank()) },
                    priority = o.optInt("priority", 0),
                    link = o.getString("link").also { require(it.startsWith("https://")) },
                    icon = iconUrl,
                    hideIfInstalled = opt(o, "hideIfInstalled"),
                    title = o.getString("title").also { require(it.isNotBlank()) },
                    body = o.getString("body").also { require(it.isNotBlank()) },
                )
            } // Broken element — skip it without discarding the rest of the list.
        }
        // Highest priority first, ties ordered by id.
        return out.sortedWith(compareByDescending<PromoItem> { it.priority }.thenBy { it.id })
    }

    /** Whether the package is installed. */
    fun isInstalled(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** Decode an image by URL for a card: disk cache by URL hash, size limit, errors → null. */
    fun image(ctx: Context, url: String): Bitmap? = runCatching {
        require(url.startsWith("https://"))
        // The 64 hex characters of SHA-256 are cut to 32, which is 128 bits of the hash.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        val f = File(ctx.cacheDir, "promo/$key")
        // A cached file is reused with no expiry, so a changed image at the same URL is never
        // refetched.
        if (!f.isFile) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) error("http ${conn.responseCode}")
                val bytes = conn.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        buffer.write(chunk, 0, read)
                        // This check runs after every chunk, so a download stops once it passes
                        // 2,097,152 bytes; exactly 2 MiB is accepted.
                        if (buffer.size() > MAX_IMAGE_BYTES) error("image over $MAX_IMAGE_BYTES bytes")
                    }
                    buffer.toByteArray()
                }
                f.parentFile?.mkdirs()
                // The file is written only after the whole body is read, so a failed download is
                // never cached.
                f.writeBytes(bytes)
            } finally {
                conn.disconnect()
            }
        }
        // An undecodable file is deleted so the next call downloads it again.
        BitmapFactory.decodeFile(f.absolutePath).also { if (it == null) f.delete() }
    }.getOrElse {
        KmLog.w(TAG, "promo image failed: ${it.message}")
        null
    }
}
