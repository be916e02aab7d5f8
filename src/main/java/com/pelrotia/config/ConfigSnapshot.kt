package com.pelrotia.config

import android.content.SharedPreferences
import com.pelrotia.coreapi.config.ProjectionCfgs
import com.pelrotia.coreapi.config.StartupApp
import org.json.JSONObject

/** 설정 스냅샷 직렬화/역직렬화. 순수 로직(Context 무관). */
internal object ConfigSnapshot {
    const val VERSION = 1

    data class Parsed(val version: Int, val values: Map<String, String>)

    fun serialize(p: SharedPreferences, savedAt: Long): String {
        val values = JSONObject()
        /**
         * A failed read counts as not armed. While armed, StartupApp is backed up from the shadow
         * value instead of the live key.
         */
        val shadowArmed = runCatching { p.getBoolean("_basic_shadow_startup_armed", false) }.getOrDefault(false)
        for (c in ProjectionCfgs.backup) {
            val raw = if (shadowArmed && c.key == StartupApp.key) {
                p.getString("_basic_shadow_startup", null)
            } else {
                c.backupValue(p)
            }
            // Null values are left out, so a restore does not touch those keys.
            if (raw != null) values.put(c.key, raw) // ① 읽기 (프로젝션 레지스트리가 백업셋 소유)
        }
        return JSONObject()
            .put("schema_version", VERSION) // ② version 필수
            .put("saved_at", savedAt)
            .put("values", values)
            .toString()
    }

    /** 복구 여부 판단(DB/IO 효과 분리 — 순수 조건 로직). */
    fun shouldRestore(hasSnapshot: Boolean, restored: Boolean): Boolean = hasSnapshot && !restored

    fun parse(json: String): Parsed? = runCatching {
        val o = JSONObject(json)
        val vals = o.getJSONObject("values")
        // A missing "values" object or any unreadable entry fails the whole parse.
        val m = buildMap { val it = vals.keys(); while (it.hasNext()) { val k = it.next(); put(k, vals.getString(k)) } }
        // A missing schema_version is treated as 1.
        Parsed(o.optInt("schema_version", 1), m)
    }.getOrNull() // 부분 JSON 방어 → null = 기본값 유지(전체 복구 안 함)

    /**
     * Equal or older versions pass. With VERSION 1, a version of 2 is rejected.
     */
    fun isSupportedVersion(version: Int): Boolean = version <= VERSION

    /** ③ 키→타입 dispatch로 e에 반영. */
    fun applyInto(e: SharedPreferences.Editor, parsed: Parsed) {
        for ((k, v) in parsed.values) {
            ProjectionCfgs.byKey[k]?.restore(e, v)
        }
    }
}
