package com.pelrotia.deploy

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** KernelSU's decision on unmounting modules for one uid, or why it could not be read. */
sealed class KsuUmount {
    data class Decided(val umount: Boolean, val source: String) : KsuUmount()
    data class Unreadable(val why: String) : KsuUmount()
}

/**
 * Reads KernelSU's binary `/data/adb/ksu/.allowlist`: a magic and a version, then fixed-size
 * `struct app_profile` records (version, key[256], current_uid, allow_su, then the union whose
 * non-root arm is use_default, umount_modules). The record keyed "$" is the default non-root
 * profile; without it KernelSU unmounts by default.
 */
object KsuAllowlist {
    private const val MAGIC = 0x7f4b5355
    private const val HEADER = 8
    private const val RECORD = 776
    private const val KEY_LEN = 256
    private const val OFF_UID = 260
    private const val OFF_ALLOW_SU = 264
    private const val OFF_USE_DEFAULT = 272
    private const val OFF_UMOUNT = 273

    fun umountFor(bytes: ByteArray, uid: Int): KsuUmount {
        if (bytes.size < HEADER) return KsuUmount.Unreadable("too short")
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (buf.getInt(0) != MAGIC) return KsuUmount.Unreadable("bad magic")
        var defaultUmount = true
        var defaultSource = "kernel default"
        var own: Int? = null
        var offset = HEADER
        while (offset + RECORD <= bytes.size) {
            val key = String(bytes, offset + 4, KEY_LEN, Charsets.UTF_8).substringBefore('\u0000')
            if (key == "$") {
                defaultUmount = bytes[offset + OFF_UMOUNT].toInt() != 0
                defaultSource = "default profile"
            } else if (buf.getInt(offset + OFF_UID) == uid) {
                own = offset
            }
            offset += RECORD
        }
        val record = own ?: return KsuUmount.Decided(defaultUmount, "$defaultSource, no record")
        return when {
            // Modules stay mounted for apps granted root.
            bytes[record + OFF_ALLOW_SU].toInt() != 0 -> KsuUmount.Decided(false, "granted root")
            bytes[record + OFF_USE_DEFAULT].toInt() != 0 -> KsuUmount.Decided(defaultUmount, defaultSource)
            else -> KsuUmount.Decided(bytes[record + OFF_UMOUNT].toInt() != 0, "app profile")
        }
    }
}
