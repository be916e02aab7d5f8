/*
 * Builds KernelSU allowlist files byte by byte and checks the unmount decision and reason that
 * KsuAllowlist.umountFor reaches for a uid. A file is an 8-byte little-endian header followed by
 * fixed-size records. The cases cover a matching app profile, a record that defers to the default
 * profile, an empty file, a root grant, and headers that are wrong or too short.
 */
package com.pelrotia.deploy

import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class KsuAllowlistTest {
    /** One 776-byte app_profile record. */
    private fun record(key: String, uid: Int, allowSu: Boolean, useDefault: Boolean, umount: Boolean): ByteArray {
        // Fields sit at fixed offsets: an int at 0, the key bytes from offset 4, the uid at 260,
        // and single flag bytes at 264, 272 and 273. Every other byte stays zero.
        val b = ByteBuffer.allocate(776).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(0, 2)
        key.toByteArray().forEachIndexed { i, c -> b.put(4 + i, c) }
        b.putInt(260, uid)
        b.put(264, if (allowSu) 1 else 0)
        b.put(272, if (useDefault) 1 else 0)
        b.put(273, if (umount) 1 else 0)
        return b.array()
    }

    /**
     * The header is the magic int followed by a second int, then the records are concatenated in
     * the order given.
     */
    private fun file(vararg records: ByteArray): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x7f4b5355).putInt(3).array() +
            records.fold(ByteArray(0)) { acc, r -> acc + r }

    @Test
    fun appProfileDefaultProfileAndRootGrantDecide() {
        val aa = 10123
        assertEquals(KsuUmount.Decided(false, "app profile"),
            KsuAllowlist.umountFor(file(record("com.google.android.projection.gearhead", aa, false, false, false)), aa))
        // The uid's own record has the default-profile flag set, so the answer comes from the
        // record keyed $ (umount false) and not from its own umount flag, which is true.
        assertEquals(KsuUmount.Decided(false, "default profile"),
            KsuAllowlist.umountFor(file(record("$", 9999, false, false, false), record("gh", aa, false, true, true)), aa))
        // With no record for the uid, the result is true with the kernel-default reason.
        assertEquals(KsuUmount.Decided(true, "kernel default, no record"), KsuAllowlist.umountFor(file(), aa))
        // The root grant wins over the record's umount flag of true.
        assertEquals(KsuUmount.Decided(false, "granted root"), KsuAllowlist.umountFor(file(record("gh", aa, true, false, true)), aa))
    }

    @Test
    fun foreignFileIsUnreadable() {
        // Sixteen zero bytes are long enough for a header but fail the magic check. Three bytes
        // cannot even hold one.
        assertEquals(KsuUmount.Unreadable("bad magic"), KsuAllowlist.umountFor(ByteArray(16), 1))
        assertEquals(KsuUmount.Unreadable("too short"), KsuAllowlist.umountFor(ByteArray(3), 1))
    }
}
