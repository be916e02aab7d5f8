/*
 * Checks how GearheadHalfEvidence records calls per process id and session starts in
 * device-protected preferences, and how judgeGearheadHalf turns that record into UNKNOWN, MISSING
 * or SEEN. record reloads the stored state on every use, so each verdict sees what the previous
 * call persisted.
 */
package com.pelrotia.deploy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GearheadHalfEvidenceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun record() = GearheadHalfStore.read(
        ctx.createDeviceProtectedStorageContext().getSharedPreferences("km_gearhead_half", Context.MODE_PRIVATE),
    )

    @Test
    fun callsAreRecordedOncePerPidAndJudgedAgainstTheSession() {
        // recordCall returns true only the first time a pid is seen under a boot id: pid 42 again
        // gives false, while the new pid 43 gives true.
        assertTrue(GearheadHalfEvidence.recordCall(ctx, "boot-1", 42, 1_000L))
        assertFalse(GearheadHalfEvidence.recordCall(ctx, "boot-1", 42, 2_000L))
        assertTrue(GearheadHalfEvidence.recordCall(ctx, "boot-1", 43, 3_000L))
        GearheadHalfEvidence.recordSessionStart(ctx, "boot-1", 5_000L)
        // No call answered the session yet: suspected only after the grace, and never for another boot.
        assertEquals(GearheadHalf.UNKNOWN, judgeGearheadHalf(record(), "boot-1", 5_000L + GRACE_MS - 1))
        // Exactly GRACE_MS after the session start at 5,000, with no call since, the verdict turns
        // MISSING. One millisecond earlier it is still UNKNOWN.
        assertEquals(GearheadHalf.MISSING, judgeGearheadHalf(record(), "boot-1", 5_000L + GRACE_MS))
        assertEquals(GearheadHalf.UNKNOWN, judgeGearheadHalf(record(), "boot-2", 5_000L + GRACE_MS))
        // A known pid calling again answers the newer session.
        assertFalse(GearheadHalfEvidence.recordCall(ctx, "boot-1", 42, 6_000L))
        // The repeat call at 6,000 comes after the session start at 5,000, so the same instant
        // that gave MISSING now gives SEEN.
        assertEquals(GearheadHalf.SEEN, judgeGearheadHalf(record(), "boot-1", 5_000L + GRACE_MS))
    }
}
