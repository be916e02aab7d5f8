package com.pelrotia.ui.aa

import android.view.KeyCharacterMap
import android.view.KeyEvent
import java.util.ArrayDeque

/**
 * Filters duplicated Back events. A real Back carries its event time and device id;
 * a device-less Back (event time 0, device id -1) that arrives within
 * [causalWindowMillis] of a pending real Back is treated as its duplicate and
 * consumes it. Two independent real Backs are both forwarded.
 */
internal class BackDuplicateGuard(
    private val causalWindowMillis: Long = 250L,
) {
    /**
     * Receive times of real Backs not yet matched by a device-less Back, oldest first.
     */
    private val pendingRealBacks = ArrayDeque<Long>()

    private fun dropExpired(nowMillis: Long) {
        // A negative age counts as expired too. With a 250 ms window, a Back received at 1000 is
        // dropped at 1251.
        while (pendingRealBacks.isNotEmpty() && nowMillis - pendingRealBacks.first() !in 0..causalWindowMillis) {
            pendingRealBacks.removeFirst()
        }
    }

    /** True when the event still has to be forwarded to AA. */
    fun shouldDispatch(
        keyCode: Int,
        eventTime: Long,
        deviceId: Int,
        receivedAtMillis: Long,
    ): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // Input has advanced; an older dangling Back must not swallow a
            // later device-less Back.
            pendingRealBacks.clear()
            return true
        }
        dropExpired(receivedAtMillis)
        // A device-less Back is forwarded only when no real Back is pending; otherwise it consumes
        // the oldest one and is dropped.
        if (eventTime == 0L && deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD) {
            return pendingRealBacks.isEmpty().also { noPendingBack ->
                if (!noPendingBack) pendingRealBacks.removeFirst()
            }
        }
        pendingRealBacks.addLast(receivedAtMillis)
        return true
    }
}
