package com.pelrotia.deploy

import android.content.Context
import android.content.pm.PackageManager
import com.pelrotia.config.CompatMatrix

/** AA 설치 여부·버전·호환 수준 조회. 설치가 없으면 미설치로 본다. */
object AaInfo {

    /** 설치 감지(스텁은 미설치로 본다) */
    fun isAndroidAutoInstalled(ctx: Context): Boolean {
        // A null version name also counts as not installed.
        val v = androidAutoVersion(ctx) ?: return false
        // A version name containing "stub" in any letter case is treated as not installed.
        return !v.contains("stub", ignoreCase = true)
    }

    /** 설치된 AA 버전 문자열. 미설치면 null. */
    fun androidAutoVersion(ctx: Context): String? = try {
        // Only NameNotFoundException maps to null; other failures propagate.
        ctx.packageManager.getPackageInfo("com.google.android.projection.gearhead", 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun androidAutoLevel(ctx: Context): CompatMatrix.Level {
        if (!isAndroidAutoInstalled(ctx)) return CompatMatrix.Level.ABSENT
        return CompatMatrix.aaLevel(androidAutoVersion(ctx))
    }

    /**
     * AndroidAuto 버전명·버전코드. 패키지 정보를 읽지 못하면 null.
     */
    fun androidAutoInfo(ctx: Context): AaPkgInfo? = try {
        // Unlike androidAutoVersion, any Exception here yields null.
        val pi = ctx.packageManager.getPackageInfo("com.google.android.projection.gearhead", 0)
        AaPkgInfo(pi.versionName, pi.longVersionCode)
    } catch (e: Exception) {
        null
    }
}
