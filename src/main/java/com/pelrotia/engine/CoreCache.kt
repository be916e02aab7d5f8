package com.pelrotia.engine

import android.content.Context
import com.pelrotia.coreapi.KmLog
import java.io.File

/** SHA-256 of a cached `core.enc`, as lowercase hex; the same digest as [CoreDelivery.sha256hex]. */
fun coreCacheSha256(enc: ByteArray): String = CoreDelivery.sha256hex(enc)

/**
 * The downloaded core (`core.enc`, still encrypted) in device-protected storage, with its
 * [CoreCacheMetadata] beside it. A cache whose bytes no longer match the metadata reads as absent.
 */
class CoreCache(ctx: Context) {
    private val dir = File(ctx.createDeviceProtectedStorageContext().filesDir, DIR)
    private val encFile = File(dir, ENC_FILE)
    private val metaFile = File(dir, META_FILE)

    /** The cached core's bytes, or null when there is no intact cache. */
    fun cachedEnc(): ByteArray? = runCatching {
        val meta = CoreCacheMetadata.parse(metaFile.readText()) ?: return null
        encFile.readBytes().takeIf { coreCacheSha256(it) == meta.encSha256 }
    }.getOrNull()

    /** The cached core's version, or null when there is no intact cache. */
    fun cachedVersion(): String? = runCatching {
        val meta = CoreCacheMetadata.parse(metaFile.readText()) ?: return null
        meta.version.takeIf { coreCacheSha256(encFile.readBytes()) == meta.encSha256 }
    }.getOrNull()

    /**
     * Stores [enc] as [version]. Both files are written beside their targets and renamed over them,
     * the metadata last, so a torn write reads as no cache. Returns whether both landed.
     */
    fun store(enc: ByteArray, version: String): Boolean = runCatching {
        dir.mkdirs()
        val encTmp = File(dir, "$ENC_FILE.tmp").apply { writeBytes(enc) }
        val metaTmp = File(dir, "$META_FILE.tmp").apply { writeText(CoreCacheMetadata.create(version, enc).encode()) }
        check(encTmp.renameTo(encFile) && metaTmp.renameTo(metaFile)) { "rename failed" }
        true
    }.onFailure { KmLog.w(TAG, "store core version=$version failed", it) }.getOrDefault(false)

    private companion object {
        const val TAG = "KM_CoreCache"
        const val DIR = "core_cache"
        const val ENC_FILE = "core.enc"
        const val META_FILE = "core.meta"
    }
}
