/*
 * Checks MigrationPlan's move of data from the old package to the new one. The first test runs the
 * generated copy script through sh against a temporary data root, then feeds the marker the script
 * wrote into RenameMigration.state. The second test covers the plan's pure helpers: copyScript
 * refusing input it cannot quote, parsing app locales, marker round trips and the rollout check.
 */
package com.pelrotia.migrate

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Migration from the old package: the copy script, its marker and the state it leads to. */
@RunWith(RobolectricTestRunner::class)
class MigrationPlanTest {
    /**
     * The Robolectric application context. Its filesDir is where the first test copies the marker
     * so that RenameMigration can read it.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun copyScriptImportsTheLegacyDataAndTheMarkerMakesTheStateImported() {
        // A temporary directory acts as the data root, so the script writes only under it. The
        // finally block deletes it whether the test passes or fails.
        val root = Files.createTempDirectory("data").toFile()
        try {
            val old = "com.pelrotia"
            val new = "com.pelrotia.auto"
            // The legacy package gets one device-protected shared-prefs file and one
            // credential-protected wallpaper file. These are the two data sets the marker later
            // names.
            File(root, "user_de/0/$old/shared_prefs").apply { mkdirs() }.resolve("km_license.xml").writeText("<map />")
            File(root, "user/0/$old/files/projection_wallpaper").apply { mkdirs() }.resolve("w.png").writeText("png")
            // Both new-package data directories are made beforehand, so they already exist when
            // the script copies into them.
            File(root, "user_de/0/$new").mkdirs()
            File(root, "user/0/$new").mkdirs()
            // User 0 matches the user_de/0 and user/0 folders made above, and dataRoot points the
            // script at the temporary tree.
            val script = MigrationPlan.copyScript(old, new, 0, "en-US", dataRoot = root.path)
            // waitFor blocks until sh finishes, and exit status 0 is required.
            assertEquals(0, ProcessBuilder("sh", "-c", script).start().waitFor())

            assertEquals("<map />", File(root, "user_de/0/$new/shared_prefs/km_license.xml").readText())
            assertEquals("png", File(root, "user/0/$new/files/projection_wallpaper/w.png").readText())
            // The script leaves its marker at files/migration/imported inside the new package's
            // credential-protected data.
            val text = File(root, "user/0/$new/files/migration/imported").readText()
            val marker = MigrationPlan.parseMarker(text)
            // The parsed marker holds success, the copied data sets (the prefs file without .xml,
            // and the folder name) and the source package.
            assertEquals(MigrationPlan.Marker(true, setOf("km_license", "projection_wallpaper"), old), marker)

            // The same marker text placed in the app's own filesDir makes RenameMigration.state
            // report Imported with that marker. This ties the script's output to the app's view of
            // the migration.
            File(ctx.filesDir, "migration").apply { mkdirs() }.resolve("imported").writeText(text)
            assertEquals(RenameMigration.State.Imported(marker!!), RenameMigration.state(ctx))
        } finally {
            root.deleteRecursively()
        }
    }

    @Test
    fun planRefusesUnquotableInputAndReadsLocalesMarkersAndRollout() {
        // Each of these makes copyScript throw IllegalArgumentException instead of producing a
        // script: a single quote in the package name, a negative user id, or a quote in the
        // locale.
        assertThrows(IllegalArgumentException::class.java) { MigrationPlan.copyScript("com.a'; rm -rf /", "com.b", 0, null) }
        assertThrows(IllegalArgumentException::class.java) { MigrationPlan.copyScript("com.a", "com.b", -1, null) }
        assertThrows(IllegalArgumentException::class.java) { MigrationPlan.copyScript("com.a", "com.b", 0, "en'") }
        // parseAppLocales returns what is between the brackets of the command output, and null
        // when the list is empty.
        assertEquals("en-US,fr-FR", MigrationPlan.parseAppLocales("Locales for com.pelrotia for user 0 are [en-US,fr-FR]"))
        assertNull(MigrationPlan.parseAppLocales("Locales for com.pelrotia for user 0 are []"))
        assertNull(MigrationPlan.parseMarker("garbage"))
        // A failed marker survives markerText followed by parseMarker unchanged.
        val failed = MigrationPlan.Marker(false, setOf("km_display"), "com.pelrotia")
        assertEquals(failed, MigrationPlan.parseMarker(MigrationPlan.markerText(failed)))
        // At 0 percent no fingerprint is in the rollout and at 100 it is. Two calls at 50 agree,
        // so the answer is stable for one fingerprint.
        assertFalse(MigrationPlan.inRollout("fp", 0))
        assertTrue(MigrationPlan.inRollout("fp", 100))
        assertEquals(MigrationPlan.inRollout("fp", 50), MigrationPlan.inRollout("fp", 50))
    }
}
