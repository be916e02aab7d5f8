package com.pelrotia.deploy

import com.pelrotia.coreapi.KmLog

/** Root-side control of the car-projection app (gearhead) for the mirror engine. */
object MirrorEngineControl {
    private const val TAG = "KM_MirrorEngine"
    private const val GEARHEAD = "com.google.android.projection.gearhead"

    /** A failed probe counts as live, a missing root as not live ([CarSessionVerdict]). */
    fun isCarSessionLive(): Boolean = carSessionVerdict().treatAsLive

    private fun carSessionVerdict(): CarSessionVerdict {
        if (!Su.hasRoot()) return CarSessionVerdict.NO_ROOT
        return runCatching {
            val r = Su.exec("pidof $GEARHEAD:car")
            when {
                r.isSuccess && r.out.any { it.isNotBlank() } -> CarSessionVerdict.LIVE
                r.code == 1 -> CarSessionVerdict.NOT_LIVE
                else -> CarSessionVerdict.UNKNOWN_ASSUME_LIVE
            }
        }.getOrDefault(CarSessionVerdict.UNKNOWN_ASSUME_LIVE)
    }

    /** Force-stops gearhead through root so it restarts with the new config; true on success. */
    fun restartGearhead(): Boolean {
        if (!Su.hasRoot()) return false
        val r = Su.exec("am force-stop $GEARHEAD")
        if (r.isSuccess) KmLog.i(TAG, "force-stopped gearhead") else KmLog.w(TAG, "force-stop gearhead failed: ${r.err.joinToString("; ")}")
        return r.isSuccess
    }
}
