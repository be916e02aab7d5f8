/*
 * Holds the device and app facts sent with activate and renew. current() fills them from the Build
 * fields and the app's version name, with the Build.DISPLAY string used as the ROM.
 */
package com.pelrotia.license

import android.os.Build
import com.pelrotia.BuildConfig

/** Device facts sent with activate/renew. */
data class DeviceProfile(
    val model: String,
    val appVer: String,
    val osVer: String,
    val sdk: Int,
    val manufacturer: String,
    val rom: String,
) {
    companion object {
        fun current(): DeviceProfile = DeviceProfile(
            model = Build.MODEL,
            appVer = BuildConfig.VERSION_NAME,
            osVer = Build.VERSION.RELEASE,
            sdk = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            rom = Build.DISPLAY,
        )
    }
}
