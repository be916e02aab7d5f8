package com.pelrotia.engine.hook.aa

import android.app.UiModeManager
import com.github.kyuubiran.ezxhelper.utils.hookAfter
import com.pelrotia.engine.logw

/**
 * Observes the car projection request and release at UiModeManager inside gearhead's :car
 * process, the boundary of a car projection session.
 */
object CarProjectionStateHook {
    private const val TAG = "KM_CarProjectionState"

    /** Which of the two hooks are in place. */
    enum class Armed { BOTH, END_ONLY, NONE }

    /**
     * [onRequested] runs after a granted `requestProjection(int)`, [onReleased] after every
     * `releaseProjection(int)` that returned. The release is hooked first: without it no session
     * could end, so the request is then left unhooked as well.
     */
    fun arm(onRequested: () -> Unit, onReleased: () -> Unit): Armed {
        runCatching {
            projectionMethod("releaseProjection").hookAfter { param ->
                if (!param.hasThrowable()) onReleased()
            }
        }.onFailure {
            logw(TAG, "could not hook UiModeManager.releaseProjection", it)
            return Armed.NONE
        }
        runCatching {
            projectionMethod("requestProjection").hookAfter { param ->
                // Only a granted request starts a session.
                if (param.result == true) onRequested()
            }
        }.onFailure {
            logw(TAG, "could not hook UiModeManager.requestProjection", it)
            return Armed.END_ONLY
        }
        return Armed.BOTH
    }

    private fun projectionMethod(name: String) =
        UiModeManager::class.java.getDeclaredMethod(name, Int::class.javaPrimitiveType)
}
