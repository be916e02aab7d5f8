/*
 * Checks the launcher provisioning rules: what to do given the installed launcher's signers, when
 * the launcher is needed at all, and how a downloaded launcher APK is checked by hash, package and
 * signer. trusted is the only signer digest these tests treat as accepted.
 */
package com.pelrotia.deploy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherProvisionTest {
    private val trusted = "88:E6:4B:ED:BE:E5:4A:4D:53:D0:84:45:C7:DA:D5:DC:EF:78:E3:AF:42:6F:98:C3:8A:9C:F6:56:F8:69:AB:4B"

    @Test
    fun decisionFollowsTheInstalledSigner() {
        // null, meaning not installed, gives INSTALL. An empty signer set gives REPLACE. A set
        // containing trusted gives NOOP, even with another digest beside it.
        assertEquals(LauncherProvisionDecision.INSTALL, decideLauncherProvision(null))
        assertEquals(LauncherProvisionDecision.REPLACE, decideLauncherProvision(emptySet()))
        assertEquals(LauncherProvisionDecision.NOOP, decideLauncherProvision(setOf("00", trusted)))
    }

    @Test
    fun basicModeOrAMissingStartupAppNeedsTheLauncher() {
        // Basic mode needs the launcher whatever the lambda answers. Otherwise a false lambda
        // needs it, a configured home other than com.pelrotia.launcher does not, and
        // com.pelrotia.launcher configured as home still does.
        assertTrue(launcherNeeded(basicMode = true, configuredStartup = "a.b", configuredHome = null) { true })
        assertTrue(launcherNeeded(basicMode = false, configuredStartup = "a.b", configuredHome = null) { false })
        assertFalse(launcherNeeded(basicMode = false, configuredStartup = "a.b", configuredHome = "c.d") { true })
        assertTrue(launcherNeeded(basicMode = false, configuredStartup = "a.b", configuredHome = "com.pelrotia.launcher") { true })
    }

    @Test
    fun downloadedLauncherIsCheckedByHashPackageAndSigner() {
        // A blank persisted hash yields no candidates, even with a URL present.
        assertEquals(emptyList<LauncherAsset>(), launcherAssetCandidates(persistedUrl = "http://x/l.apk", persistedSha256 = " "))
        // The hash comparison ignores colons and case, so AB:cd matches abcd.
        assertNull(validateLauncherApk("AB:cd", "com.pelrotia.launcher", setOf(trusted), "abcd"))
        assertEquals(LauncherApkPreflightFailure.SHA256_MISMATCH, validateLauncherApk("ab", "com.pelrotia.launcher", setOf(trusted), "cd"))
        assertEquals(LauncherApkPreflightFailure.PACKAGE_MISMATCH, validateLauncherApk("ab", "com.other", setOf(trusted), "ab"))
        assertEquals(LauncherApkPreflightFailure.SIGNER_MISMATCH, validateLauncherApk("ab", "com.pelrotia.launcher", setOf("00"), "ab"))
    }
}
