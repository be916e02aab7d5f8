/*
 * Compose tests of two home cards that depend on state outside the UI. PromoCard reads a JSON feed
 * from a local PromoServer reached through the pelrotia.promo.url property, shows the promo with
 * the highest priority, and stores a dismissed id in KmConfig so that a freshly composed card
 * skips it. MigrationCard stays hidden until the peer package is installed and a failed import
 * marker exists, and it shows after MigrationRunner.kick. System properties are copied when the
 * test instance is built and restored after each test.
 */
package com.pelrotia.ui.home

import android.content.pm.PackageInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.config.DismissedPromoIds
import com.pelrotia.config.KmConfig
import com.pelrotia.config.KmProduct
import com.pelrotia.migrate.MigrationPlan
import com.pelrotia.migrate.MigrationRunner
import com.pelrotia.stubs.promo.PromoServer
import java.io.File
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromoAndMigrationTest {
    @get:Rule
    val host = ComposeHost()
    @get:Rule
    val tmp = TemporaryFolder()
    private val rule get() = host.compose

    /**
     * Copied before any test sets a feed URL, so clearFeed can restore every property as it was.
     */
    private val props = System.getProperties().clone() as Properties

    @After
    fun clearFeed() {
        System.setProperties(props)
    }

    /**
     * Returns a boolean instead of asserting, so it can serve as a waitFor condition.
     */
    private fun shown(s: String) = rule.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun promoFromTheLocalFeedIsShownDismissedAndNotShownAgain() {
        // The "top" promo is listed second but has priority 9 against 1. It is shown first, so
        // priority outranks the order in the file.
        val list = tmp.newFile("promo.json").apply {
            writeText(
                """{"promos":[
                  {"id":"low","priority":1,"link":"https://example.org/low","title":"Low one","body":"Later"},
                  {"id":"top","priority":9,"link":"https://example.org/top","title":"Top promo","body":"Shown first"}
                ]}""",
            )
        }
        PromoServer.start(list).use { feed ->
            System.setProperty("pelrotia.promo.url", feed.url)
            // Bumping round changes the key. The old PromoCard is discarded and a new one
            // composed, as a later visit to the tab would do.
            var round by mutableIntStateOf(0)
            host.setContent { Column { key(round) { PromoCard() } } }
            host.waitFor(10_000) { shown("Top promo") }
            rule.onNodeWithContentDescription(host.activity.getString(R.string.promo_close)).performClick()
            host.waitFor(5_000) { !shown("Top promo") }
            // The dismissed id is persisted in KmConfig, and the next card reads it there to skip
            // that promo.
            assertEquals("top", KmConfig.get(host.activity.applicationContext, DismissedPromoIds))

            // A fresh card (e.g. the next visit of the tab) skips the dismissed promo.
            rule.runOnIdle { round++ }
            host.waitFor(10_000) { shown("Low one") }
            assertEquals(false, shown("Top promo"))
        }
    }

    @Test
    fun migrationCardStaysHiddenUntilTheImportFailedThenOffersRetry() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        host.setContent { MigrationCard(onStepFinished = {}) }
        // Without the peer package, nothing has happened that would show the card.
        rule.waitForIdle()
        // No earlier app on the phone: nothing to migrate, no card.
        assertEquals(false, shown(ctx.getString(R.string.migrate_import_title)))

        // The earlier app is installed and a previous import left a failed marker.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = KmProduct.peerPackage })
        // The marker records an import whose first field is false, written to migration/imported
        // under filesDir. The test treats this as the failed earlier import.
        File(ctx.filesDir, "migration").apply { mkdirs() }.resolve("imported")
            .writeText(MigrationPlan.markerText(MigrationPlan.Marker(false, emptySet(), KmProduct.peerPackage)))
        // The card appears only after the runner is kicked and has read this state, so the test
        // waits for the title in real time.
        MigrationRunner.kick(ctx)
        host.waitFor(20_000) { shown(ctx.getString(R.string.migrate_import_title)) }
        rule.onNodeWithText(ctx.getString(R.string.migrate_import_failed_body)).assertExists()
        rule.onNodeWithText(ctx.getString(R.string.action_retry)).assertExists()
    }
}
