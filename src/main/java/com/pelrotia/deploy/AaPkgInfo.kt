package com.pelrotia.deploy

/**
 * AA 패키지 정보 — 버전명과 버전코드.
 */
data class AaPkgInfo(val versionName: String?, val versionCode: Long)
