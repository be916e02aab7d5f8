package com.pelrotia.engine

import com.pelrotia.coreapi.KmLog

/**
 * Thin wrapper for the km-core JNI surface: canDecrypt,
 * unwrapDecryptCore, wrapPriv, canDecryptSystem, selfTest.
 *
 * All JNI calls are wrapped in runCatching to enforce fail-closed: a native
 * failure yields false/null instead of breaking the caller.
 */
object KmCore {

    private const val TAG = "KM_KmCore"
    /**
     * After a failed load this stays false, so every later call retries loadLibrary.
     */
    @Volatile private var loaded: Boolean = false

    @Synchronized
    private fun ensure(): Boolean {
        if (loaded) return true
        // Throwable is caught because a load failure arrives as UnsatisfiedLinkError, which is an
        // Error rather than an Exception.
        return try {
            System.loadLibrary("kmcore")
            loaded = true
            true
        } catch (t: Throwable) {
            KmLog.w(TAG, "loadLibrary kmcore failed (fail-closed): ${t.message}", t)
            false
        }
    }

    /**
     * ensure() short-circuits, so no native call is made when the library failed to load.
     */
    fun canDecrypt(privW: ByteArray, coreKeyWrapped: ByteArray, coreEnc: ByteArray): Boolean =
        ensure() && runCatching { nCanDecrypt(privW, coreKeyWrapped, coreEnc) }.getOrDefault(false)

    fun unwrapDecryptCore(privW: ByteArray, coreKeyWrapped: ByteArray, coreEnc: ByteArray): ByteArray? =
        if (!ensure()) null else runCatching { nUnwrapDecryptCore(privW, coreKeyWrapped, coreEnc) }.getOrNull()

    fun wrapPriv(rawD: ByteArray): ByteArray? =
        if (!ensure()) null else runCatching { nWrapPriv(rawD) }.getOrNull()

    /** Calls the native probe without loading the library first. */
    fun canDecryptSystem(privW: ByteArray, ckw: ByteArray, enc: ByteArray): Boolean =
        runCatching { nativeCanDecryptCore(privW, ckw, enc) }.getOrDefault(false)

    /**
     * Native self-test; false when the library can't be loaded or the test fails.
     */
    internal fun selfTest(): Boolean =
        ensure() && runCatching { nSelfTest() }.getOrDefault(false)

    private external fun nCanDecrypt(privW: ByteArray, ckw: ByteArray, enc: ByteArray): Boolean
    private external fun nUnwrapDecryptCore(privW: ByteArray, ckw: ByteArray, enc: ByteArray): ByteArray
    private external fun nWrapPriv(d: ByteArray): ByteArray
    /**
     * canDecryptSystem skips ensure(); if the library was never loaded, the link error is caught
     * and yields false.
     */
    private external fun nativeCanDecryptCore(privW: ByteArray, ckw: ByteArray, enc: ByteArray): Boolean
    private external fun nSelfTest(): Boolean
}
