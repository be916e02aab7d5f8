/*
 * Runs the real CheckEngine report in the Robolectric environment, which has no root, no car app
 * and no Play services, and checks the status each card settles on. The report holds one card per
 * CheckId in enum order. Its environment snapshot repeats the mirror state and the absence of GMS.
 */
package com.pelrotia.ui.home

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthCheckTest {
    @Test
    fun thisMachineHasNoRootNoCarAppAndNoPlayServices() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // runBlocking returns only when runReport does, so the Android version card must already
        // have left CHECKING.
        val report = runBlocking { CheckEngine.runReport(ctx) }
        val byId = report.cards.associateBy { it.id }

        assertEquals(CheckId.entries.toList(), report.cards.map { it.id })
        assertNotEquals(CheckStatus.CHECKING, byId.getValue(CheckId.ANDROID_VERSION).status)
        assertEquals(CheckStatus.WARNING, byId.getValue(CheckId.GMS).status)
        assertEquals(CheckStatus.ACTION, byId.getValue(CheckId.ANDROID_AUTO).status)
        val mirror = byId.getValue(CheckId.MIRROR)
        assertEquals(CheckStatus.ACTION, mirror.status)
        assertEquals(MirrorState.NO_ROOT, mirror.mirrorState)
        // No manager is installed either, so the card offers a retry rather than a restart.
        assertEquals(ctx.getString(R.string.action_retry), mirror.actionLabel)
        // With no root manager present, none of the cards' root actions calls for an app restart.
        assertFalse(report.cards.rootActionsNeedAppRestart())

        // The mirror lock reason follows from the cards: NO_ROOT maps to the setup message.
        assertEquals(R.string.mirror_locked_setup, mirrorLockReasonForCards(report.cards))
        assertEquals("NO_ROOT", report.envSnapshot?.mirrorState)
        assertTrue(report.envSnapshot?.gmsPresent == false)
    }
}
