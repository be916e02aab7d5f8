package com.pelrotia.deploy

import android.content.Context
import android.content.SharedPreferences
import com.pelrotia.coreapi.KmLog
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.zip.ZipFile

/**
 * 투영 인증서 만료일 읽기. APK를 ZipFile로 열어 .dex 엔트리의 바이트에서 PEM 인증서를 찾아
 * 본문의 Base64를 디코드해 파싱한다.
 *
 * 근거를 확정할 수 없으면 판단하지 않는다(UNKNOWN). 파일 스캔 결과는 빌드별로 메모리+영속 이중
 * 캐시에 둔다.
 */
object AaCertInfo {

    /**
     * Tag shared by the scan-result log lines in Cache.measure and the failure log in
     * leafNotAfter.
     */
    private const val TAG = "KM_AaCertInfo"

    // '-----BEGIN/END CERTIFICATE-----' 사이의 본문을 도려내 디코드하고 CertificateFactory로 직접
    // 파싱한다. 파싱된 인증서 중 주체≠발급자(비루트)만 후보로 두고 그중 만료가 가장 이른 것을 고른다.
    private val PEM_HEAD = "-----BEGIN CERTIFICATE-----".toByteArray(Charsets.UTF_8)
    private val PEM_TAIL = "-----END CERTIFICATE-----".toByteArray(Charsets.UTF_8)

    // 파싱·캐시: 메모리 + 영속을 합친 1벌.
    @Volatile private var cache: Cache? = null

    /**
     * Double-checked creation gives one Cache per process, built with the store from the first
     * context passed in.
     */
    private fun cacheFor(ctx: Context): Cache =
        cache ?: synchronized(this) {
            cache ?: Cache(prefsStore(ctx), ::leafNotAfter).also { cache = it }
        }

    /** APK의 .dex 엔트리들을 ZipFile로 훑어 인증서 후보를 모은다. */
    internal fun readCertificates(apkPath: String): List<X509Certificate> {
        val out = ArrayList<X509Certificate>()
        val cf = CertificateFactory.getInstance("X.509")
        ZipFile(apkPath).use { zip ->
            for (e in zip.entries()) {
                // Only .dex entries are scanned, so certificates stored in other entries are never
                // found.
                if (!e.name.endsWith(".dex")) continue
                BufferedInputStream(zip.getInputStream(e), 65_536).use { scan(it, cf, out) }
            }
        }
        return out
    }

    private fun scan(`in`: InputStream, cf: CertificateFactory, out: MutableList<X509Certificate>) {
        val buf = ByteArray(65_536)
        var bos: ByteArrayOutputStream? = null // null이면 인증서 본문 밖
        // Match state and the open body persist across reads, so a marker split between two 64 KiB
        // chunks still matches.
        var matched = 0
        while (true) {
            val got = `in`.read(buf)
            if (got <= 0) break
            for (i in 0 until got) {
                val b = buf[i]
                if (bos == null) {
                    // On a mismatch the matcher restarts at 1 only when the byte equals the first
                    // marker byte, otherwise at 0.
                    matched = if (b == PEM_HEAD[matched]) matched + 1 else if (b == PEM_HEAD[0]) 1 else 0
                    if (matched == PEM_HEAD.size) { bos = ByteArrayOutputStream(); matched = 0 }
                } else {
                    // Each byte is written before tail matching, so the buffer ends with the whole
                    // tail when the match completes.
                    bos.write(b.toInt())
                    matched = if (b == PEM_TAIL[matched]) matched + 1 else if (b == PEM_TAIL[0]) 1 else 0
                    if (matched == PEM_TAIL.size) {
                        decode(cf, bos.toByteArray(), out); bos = null; matched = 0
                    } else if (bos.size() > MAX_PEM_BYTES) {
                        bos = null; matched = 0 // 너무 길면 오탐으로 보고 버린다
                    }
                }
            }
        }
    }

    /** TAIL까지 포함한 본문을 디코드해 파싱. 파싱 실패는 조용히 건너뜀. */
    private fun decode(cf: CertificateFactory, withTail: ByteArray, out: MutableList<X509Certificate>) {
        // Relies on the buffer ending with PEM_TAIL, which scan ensures before calling.
        val b64 = withTail.copyOfRange(0, withTail.size - PEM_TAIL.size) // TAIL은 잘라냄
        // Any failure here, including a result that is not X.509, skips only this one match.
        try {
            val der = Base64.getMimeDecoder().decode(b64) // 줄바꿈 허용 MIME 디코더
            out += cf.generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        } catch (e: Throwable) {
            // 디코드/파싱 불가는 건너뜀
        }
    }

    private const val MAX_PEM_BYTES = 16_384

    /**
     * 투영 인증서 만료일을 구한다: 비루트 인증서(주체≠발급자) 중 만료가 가장 이른 것.
     * 읽기 실패/못 찾으면 null → 판단 보류.
     */
    internal fun leafNotAfter(apkPath: String): Date? = try {
        // Exceptions from opening or reading the APK end here and yield null.
        pickLeaf(readCertificates(apkPath))?.notAfter
    } catch (t: Throwable) {
        // Logging is wrapped so a logging failure cannot replace the null result.
        runCatching { KmLog.w(TAG, "reading the projection certificate failed -> verdict unknown", t) }
        null
    }

    /** 비루트(주체≠발급자) 중 만료가 가장 이른 것을 고른다. */
    internal fun pickLeaf(certs: List<X509Certificate>): X509Certificate? =
        certs.filter { it.subjectX500Principal != it.issuerX500Principal }.minByOrNull { it.notAfter.time }

    /** 만료일과 현재 시각으로 판정한다. 만료일이 없으면 UNKNOWN. */
    internal fun stateOf(notAfter: Date?, now: Long): AaCertState = when {
        notAfter == null -> AaCertState.UNKNOWN
        // An expiry exactly equal to now already counts as EXPIRED.
        notAfter.time <= now -> AaCertState.EXPIRED
        else -> AaCertState.VALID
    }

    /** 투영 앱(AA) 빌드 식별. */
    data class AaBuild(
        val versionCode: Long,
        val lastUpdateTime: Long,
        val apkPath: String?,
    ) {
        /**
         * 빌드 변경 키 — versionCode와 lastUpdateTime(ms)을 합쳐, 같은 버전코드 재설치도 새 키가 된다.
         */
        val key: String get() = "$versionCode:$lastUpdateTime"
    }

    /**
     * AA 빌드별 판정 캐시: 스캔으로 얻은 만료일을 메모리와 영속에 둔다.
     *
     * 규칙:
     *   - 캐시는 만료일만 쥐고, state는 매번 현재 시각으로 다시 계산한다.
     *   - 변경 감지는 키(versionCode+lastUpdateTime).
     *   - 만료일을 못 찾은 판정(UNKNOWN)은 메모리만 채우고 영속에는 남기지 않는다.
     */
    class Cache(
        private val store: ExpiryStore?,
        private val readExpiry: (String) -> Date?,
    ) {
        @Volatile private var memo: Pair<String, AaCertVerdict>? = null
        // 스캔은 락으로 직렬화한다
        private val scanLock = Any()

        private fun remembered(build: AaBuild, now: Long): AaCertVerdict? {
            memo?.takeIf { it.first == build.key }?.let {
                // Only notAfter is reused; state is recomputed from now on every hit.
                return it.second.copy(state = stateOf(it.second.notAfter, now))
            }
            // A persisted hit is copied into memo so later calls skip the store; a store error
            // counts as a miss.
            runCatching { store?.get(build.key) }.getOrNull()?.let { ms ->
                val v = AaCertVerdict(stateOf(Date(ms), now), Date(ms))
                memo = build.key to v
                return v
            }
            return null
        }

        /**
         * 캐시에 있으면 그 판정을 돌려준다. 미스 때는 [scanIfMissing]일 때만 1회 스캔하고,
         * 아니면 null.
         */
        fun verdict(build: AaBuild, now: Long, scanIfMissing: Boolean): AaCertVerdict? {
            remembered(build, now)?.let { return it }
            if (!scanIfMissing) return null
            return synchronized(scanLock) {
                // 락 진입 후 재확인 — 대기 중 다른 스레드가 이미 채웠으면 스캔 생략
                remembered(build, now) ?: measure(build, now)
            }
        }

        /** 스캔해 판정을 만들고 캐시에 남긴다. */
        private fun measure(build: AaBuild, now: Long): AaCertVerdict {
            // A null apkPath skips the scan and yields UNKNOWN.
            val notAfter = build.apkPath?.let(readExpiry)
            runCatching {
                if (notAfter == null) {
                    KmLog.w(TAG, "no projection certificate found in com.google.android.projection.gearhead ${build.versionCode} -> verdict unknown, not judged")
                } else {
                    KmLog.i(TAG, "com.google.android.projection.gearhead ${build.versionCode} projection certificate expires $notAfter")
                }
            }
            val v = AaCertVerdict(stateOf(notAfter, now), notAfter)
            // UNKNOWN is memoised too, so this process does not rescan the same build key.
            memo = build.key to v
            // Only found expiries are persisted, so a new process scans again for an UNKNOWN
            // build.
            if (notAfter != null) runCatching { store?.put(build.key, notAfter.time) }
            return v
        }
    }

    /** 캐시의 영속층. */
    interface ExpiryStore {
        fun get(key: String): Long?
        fun put(key: String, notAfterMs: Long)
    }

    /** SharedPreferences에 빌드 키와 만료일을 두는 영속층. 열 수 없으면 null. */
    private fun prefsStore(ctx: Context): ExpiryStore? {
        val sp = runCatching { ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
            .getOrNull() ?: return null
        return object : ExpiryStore {
            override fun get(key: String): Long? =
                if (sp.getString(KEY_BUILD, null) == key)
                    /**
                     * Only one build is held; a different key, or a stored value of 0 or less, is
                     * a miss.
                     */
                    sp.getLong(KEY_NOT_AFTER, 0L).takeIf { it > 0L }
                else null
            override fun put(key: String, notAfterMs: Long) {
                // Key and expiry are replaced together in one edit; apply() writes asynchronously.
                sp.edit().putString(KEY_BUILD, key).putLong(KEY_NOT_AFTER, notAfterMs).apply()
            }
        }
    }

    private const val PREFS = "aa_cert_cache"
    private const val KEY_BUILD = "build"
    private const val KEY_NOT_AFTER = "not_after_ms"

    /**
     * 설치된 AA 빌드의 만료 판정. AA 패키지 정보를 읽지 못하면 UNKNOWN, 캐시 미스이고
     * [scanIfMissing]이 아니면 null.
     */
    fun verdictOrNull(ctx: Context, now: Long = System.currentTimeMillis(), scanIfMissing: Boolean): AaCertVerdict? {
        // A missing or unreadable package yields UNKNOWN rather than null, even when scanIfMissing
        // is false.
        val pi = try {
            ctx.packageManager.getPackageInfo("com.google.android.projection.gearhead", 0)
        } catch (e: Exception) {
            return AaCertVerdict(AaCertState.UNKNOWN, null)
        }
        // Key example: versionCode 123 with lastUpdateTime 5000 gives "123:5000"; a reinstall
        // changes lastUpdateTime and forces a new scan.
        val build = AaBuild(pi.longVersionCode, pi.lastUpdateTime, pi.applicationInfo?.sourceDir)
        return cacheFor(ctx).verdict(build, now, scanIfMissing)
    }
}
