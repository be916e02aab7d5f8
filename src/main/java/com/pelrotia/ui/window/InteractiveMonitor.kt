/*
 * Keeps the projection's virtual display awake with a wake lock bound to that display's id, and on
 * supported ROMs turns phone screen on/off broadcasts into a secure-setting value. init acquires
 * the lock, registers this receiver once and seeds the setting from the current interactive state;
 * release undoes both and resets the setting to 0. Broadcasts and the direct seeding or reset
 * calls all pass through the String overload of onReceive. receiverRegistered keeps repeated init
 * or release calls from registering or unregistering twice.
 */
package com.pelrotia.ui.window

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.pelrotia.engine.logw
import com.pelrotia.engine.util.Instances
import com.pelrotia.engine.util.RomUtil
import com.pelrotia.ui.aa.AaVirtualDisplayAdapter

/**
 * Holds a wake lock on the projection display so it stays alive regardless of the phone screen state.
 * On MIUI it also mirrors the phone screen state into Settings.Secure "synergy_mode"
 * (1 on screen-off, 0 on screen-on).
 */
class InteractiveMonitor(private val mContext: Context, private val displayAdapter: AaVirtualDisplayAdapter) :
        BroadcastReceiver() {
    private var receiverRegistered = false
    private val isSupportInteractive = RomUtil.isMiui

    /**
     * Built lazily on first use, so mVirtualDisplay must already exist when init or release first
     * runs. Without reference counting, a single release drops the lock however many times init
     * acquired it.
     */
    private val wakeLock: android.os.PowerManager.WakeLock by lazy {
        Instances.powerManagerHidden.run {
            newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.pelrotia.auto:Monitor", displayAdapter.mVirtualDisplay.display.displayId).apply { setReferenceCounted(false) }
        }
    }

    fun init() {
        // Acquired with no timeout, so the lock stays held until release() is called.
        try { wakeLock.acquire() } catch (t: Throwable) {
            logw(TAG, "acquiring the projection display wake lock failed — the car may go black when the phone screen turns off", t)
        }
        if (isSupportInteractive) {
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(mContext, this, withScreenActions(IntentFilter()), ContextCompat.RECEIVER_NOT_EXPORTED)
                receiverRegistered = true
            }
            // Seed synergy_mode to match the current phone screen state.
            onReceive(mContext, if (Instances.powerManager.isInteractive) Intent.ACTION_SCREEN_ON else
                (Intent.ACTION_SCREEN_OFF))
        }
    }

    /**
     * Any action other than screen on or off writes nothing, and nothing is written at all unless
     * isSupportInteractive is true.
     */
    fun onReceive(context: Context, action: String) {
        if (isSupportInteractive) {
            try {
                when (action) {
                    Intent.ACTION_SCREEN_ON -> {
                        Settings.Secure.putInt(context.contentResolver, "synergy_mode", 0)
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        Settings.Secure.putInt(context.contentResolver, "synergy_mode", 1)
                    }
                }
            } catch (_: Throwable) {
                // Failures to write the secure setting are ignored.
            }
        }
    }

    fun release() {
        try {
            if (wakeLock.isHeld) wakeLock.release()
        } catch (t: Throwable) {
            logw(TAG, "releasing the projection display wake lock failed", t)
        }
        if (isSupportInteractive) {
            if (receiverRegistered) {
                // The receiver is unregistered before the reset write, so a late screen-off
                // broadcast cannot set the value back to 1.
                mContext.unregisterReceiver(this)
                receiverRegistered = false
            }
            // Reset synergy_mode to 0 so the setting is not left in the screen-off state.
            onReceive(mContext, Intent.ACTION_SCREEN_ON)
        }
    }

    private fun withScreenActions(intentFilter: IntentFilter): IntentFilter {
        intentFilter.run {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        return intentFilter
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with a null action is ignored.
        intent.action?.let { onReceive(context, it) }
    }

    private companion object {
        const val TAG = "KM_InteractiveMonitor"
    }
}
