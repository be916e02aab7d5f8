package com.pelrotia.config

import android.content.Context
import com.pelrotia.coreapi.KmLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 远程兼容配置的唯一来源。
 *
 * 内置配置（assets/[BUNDLED_ASSET]，随 APK 发布，即可信）是起点，也是版本下限；
 * [refresh] 拉取签名信封 `GET <FEED_BASE_URL>/config.json`，经 [ConfigSigning.verifyWithKeys]
 * 验签、[decideConfigRevision] 判定版本后落盘，下次 [init] 从盘上恢复（再次验签）。
 */
object ConfigStore {
    private const val TAG = "KM_ConfigStore"
    private const val BUNDLED_ASSET = "compat_config.json"
    private const val CACHE_FILE = "remote_config.json"

    /**
     * Base URL of the config/update feed; the system property `pelrotia.config.url` sets it.
     * Blank = not configured: only the bundled (or cached) config is used.
     */
    val FEED_BASE_URL: String
        get() = System.getProperty("pelrotia.config.url", "")

    @Volatile
    private var current: CompatConfig? = null
    private var currentRevision: ConfigRevision? = null
    @Volatile
    private var bundled: CompatConfig? = null

    /** Loads the bundled config, then the cached remote one when it still verifies and is not older. */
    fun init(ctx: Context) {
        val base = bundled(ctx)
        synchronized(this) {
            if (current == null) {
                current = base
                currentRevision = bundledRevisionFloor(base.revision)
            }
        }
        val cached = runCatching { cacheFile(ctx).takeIf { it.isFile }?.readText() }.getOrNull() ?: return
        runCatching { accept(ctx, cached, ConfigSigning.TRUSTED_KEYS_B64, persist = false) }
            .onFailure { KmLog.w(TAG, "cached remote config unusable, keeping bundled", it) }
    }

    /** The current config. Throws before [init]. */
    fun get(): CompatConfig = current ?: throw IllegalStateException("ConfigStore.init not called")

    /** This package's release in the bundled config. */
    fun bundledAppRelease(ctx: Context): AppRelease? =
        runCatching { bundled(ctx).releaseFor(KmProduct.releasePackage) }.getOrNull()

    /**
     * Fetches and verifies the remote envelope. True when it was accepted (new or the same
     * revision), false when the feed is not configured or the envelope was rejected.
     * Network failures throw.
     */
    fun refresh(ctx: Context, keys: List<String> = ConfigSigning.TRUSTED_KEYS_B64): Boolean {
        val base = FEED_BASE_URL.trim().trimEnd('/')
        if (base.isEmpty()) {
            KmLog.i(TAG, "config feed not configured; keeping r${current?.revision}")
            return false
        }
        val envelope = fetch("$base/config.json")
        return accept(ctx, envelope, keys, persist = true)
    }

    private fun accept(ctx: Context, envelope: String, keys: List<String>, persist: Boolean): Boolean {
        val payload = ConfigSigning.verifyWithKeys(envelope, keys)
        if (payload == null) {
            KmLog.w(TAG, "remote config rejected: signature")
            return false
        }
        val parsed = parse(String(payload, Charsets.UTF_8))
        val candidate = ConfigRevision(parsed.revision, sha256Hex(payload))
        synchronized(this) {
            val decision = decideConfigRevision(currentRevision, candidate)
            if (!decision.accepted()) {
                val why = if (supersededByBundledBaseline(currentRevision, decision)) "older than the bundled config" else decision.name
                KmLog.w(TAG, "remote config r${parsed.revision} rejected: $why")
                return false
            }
            if (decision == ConfigRevisionDecision.ACCEPT_NEW) {
                current = parsed
                currentRevision = candidate
                KmLog.i(TAG, "remote config r${parsed.revision} accepted")
            }
        }
        if (persist) runCatching { cacheFile(ctx).writeText(envelope) }
            .onFailure { KmLog.w(TAG, "remote config not cached", it) }
        return true
    }

    private fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("config feed http $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun bundled(ctx: Context): CompatConfig = bundled ?: parse(
        ctx.assets.open(BUNDLED_ASSET).bufferedReader().use { it.readText() },
    ).also { bundled = it }

    private fun cacheFile(ctx: Context) = File(ctx.filesDir, CACHE_FILE)

    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Payload (schema v2) → [CompatConfig]; throws on a malformed payload. */
    internal fun parse(json: String): CompatConfig {
        val o = JSONObject(json)
        val apps = o.optJSONObject("apps")
        return CompatConfig(
            revision = o.getLong("revision"),
            schemaVersion = o.getInt("schema_version"),
            minSdk = o.getInt("min_sdk"),
            verifiedSdk = o.optJSONArray("verified_sdk").orEmpty().map { it as Int }.toSet(),
            bundledAa = o.getString("bundled_aa"),
            launcherLatestVersionCode = o.optInt("launcher_latest_version_code", 0),
            launcherUrl = o.str("launcher_url"),
            launcherSha256 = o.str("launcher_sha256"),
            launcherPlayUrl = o.str("launcher_play_url"),
            launcherPlaySha256 = o.str("launcher_play_sha256"),
            supported = o.optJSONArray("supported").orEmpty().map { s ->
                s as JSONObject
                AaSupport(
                    major = s.getString("major"),
                    verified = s.optBoolean("verified", false),
                    stable = s.optBoolean("stable", false),
                    downloadUrl = s.str("download_url"),
                    sha256 = s.str("sha256"),
                )
            },
            lastVerified = o.str("last_verified"),
            app = o.optJSONObject("app")?.let(::release),
            apps = apps?.keys()?.asSequence()?.associateWith { release(apps.getJSONObject(it)) }.orEmpty(),
        )
    }

    private fun release(o: JSONObject) = AppRelease(
        latestVersionCode = o.getInt("latest_version_code"),
        url = o.getString("url"),
        sha256 = o.str("sha256"),
        minSupported = o.optInt("min_supported", 0),
        releases = o.optJSONArray("releases").orEmpty().map { r ->
            r as JSONObject
            ReleaseNote(r.getInt("version_code"), r.getString("version_name"), r.str("notes"))
        },
        rollout = o.optInt("rollout", 100),
    )

    private fun JSONArray?.orEmpty(): List<Any> = if (this == null) emptyList() else List(length()) { get(it) }

    /** A missing or JSON-null field reads as null. */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
}
