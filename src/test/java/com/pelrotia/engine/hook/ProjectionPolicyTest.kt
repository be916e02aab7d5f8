/*
 * Checks two decision helpers by calling them directly with literal arguments and comparing what
 * they return, with no shared state between calls. DisplayGroupPolicy rates how far a projection
 * display's group can be trusted and maps a projection display name to the group it should claim.
 * MirrorBrokerPolicy decides whether a calling process is the projection client.
 */
package com.pelrotia.engine.hook

import com.pelrotia.engine.DisplayGroupPolicy
import com.pelrotia.engine.GroupOutcome
import com.pelrotia.engine.MirrorBrokerPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectionPolicyTest {
    @Test
    fun displayGroupPolicyTrustsIdsThenClaimThenAnchorsThenSdk() {
        // With both of the first two arguments known, they decide alone: 2 against 0 gives
        // OWN_GROUP, while 0 against 0 gives SHARES_PHONE_GROUP even though a claim name and
        // anchors are also passed.
        assertEquals(GroupOutcome.OWN_GROUP, DisplayGroupPolicy.judgeProjectionGroup(2, 0, null, false, 36))
        // Verified ids win even over a claim.
        assertEquals(GroupOutcome.SHARES_PHONE_GROUP, DisplayGroupPolicy.judgeProjectionGroup(0, 0, "pelrotia.projection.1", true, 36))
        // Without a first id, any non-null claim string counts as a claim, even an empty one.
        assertEquals(GroupOutcome.UNVERIFIED_CLAIMED, DisplayGroupPolicy.judgeProjectionGroup(null, 0, "", false, 36))
        // With no ids and no claim, the boolean picks between anchors present and missing, and
        // only a last argument of 35 rather than 36 turns a missing result into UNVERIFIED_LEGACY.
        assertEquals(GroupOutcome.UNVERIFIED_ANCHORS_PRESENT, DisplayGroupPolicy.judgeProjectionGroup(null, null, null, true, 36))
        assertEquals(GroupOutcome.UNVERIFIED_ANCHORS_MISSING, DisplayGroupPolicy.judgeProjectionGroup(null, null, null, false, 36))
        assertEquals(GroupOutcome.UNVERIFIED_LEGACY, DisplayGroupPolicy.judgeProjectionGroup(null, null, null, false, 35))

        // Only names made by newDisplayName map to a group, so "HDMI" gets none and is never
        // claimed; a projection display claims only when the current group is empty, not when it
        // is "phone".
        val name = DisplayGroupPolicy.newDisplayName(42)
        assertEquals("pelrotia.projection.42", DisplayGroupPolicy.groupNameFor(name))
        assertTrue(DisplayGroupPolicy.shouldClaimGroup(name, ""))
        assertFalse(DisplayGroupPolicy.shouldClaimGroup(name, "phone"))
        assertFalse(DisplayGroupPolicy.shouldClaimGroup("HDMI", null))
        assertNull(DisplayGroupPolicy.groupNameFor("HDMI"))
    }

    @Test
    fun brokerServesOnlyTheExactProjectionProcessOfTheAppUid() {
        // A match needs both the exact process name and the uid: another uid, the bare package, or
        // a longer process name with an extra suffix are all refused.
        val process = "com.pelrotia.auto:projection"
        assertTrue(MirrorBrokerPolicy.isProjectionClient(process, 10123, process, 10123))
        assertFalse(MirrorBrokerPolicy.isProjectionClient(process, 10124, process, 10123))
        assertFalse(MirrorBrokerPolicy.isProjectionClient("com.pelrotia.auto", 10123, process, 10123))
        assertFalse(MirrorBrokerPolicy.isProjectionClient("$process:x", 10123, process, 10123))
    }
}
