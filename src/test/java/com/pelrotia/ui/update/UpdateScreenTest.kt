/*
 * Checks under Robolectric that UpdateScreen shows the release a local feed serves. The test
 * builds a feed payload with one app entry and two releases, writes it as config.json into a
 * temporary folder, and serves that folder. It points the config URL property at the server,
 * initialises and refreshes ConfigStore, and recomputes UpdateService before it composes the
 * screen. The assertions only read what is on screen, so these steps must come first.
 */
package com.pelrotia.ui.update

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.pelrotia.R
import com.pelrotia.config.ConfigStore
import com.pelrotia.stubs.feed.FeedServer
import com.pelrotia.ui.home.HomeViewModel
import com.pelrotia.ui.theme.KmTheme
import com.pelrotia.update.UpdateService
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    /**
     * An empty compose rule hosts no activity of its own: the test builds a ComponentActivity, and
     * the rule finds the nodes that setContent puts there.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A null notes value is stored as JSONObject.NULL, so the key stays in the JSON with a null
     * value; org.json would drop a key that is put with a plain null.
     */
    private fun note(code: Int, name: String, notes: String?) =
        JSONObject().put("version_code", code).put("version_name", name).put("notes", notes ?: JSONObject.NULL)

    @Test fun updatePageShowsTheReleaseServedByTheFeed() {
        // A feed signed with a key of this test, passed to ConfigStore.refresh as the trusted one.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // Release 1706 ("1.7.1") is the latest and has notes, and 1705 ("1.7.0") has none.
        val release = JSONObject()
            .put("latest_version_code", 1706).put("url", "http://127.0.0.1:9/app.apk").put("min_supported", 0)
            .put("releases", JSONArray().put(note(1706, "1.7.1", "Faster reconnect")).put(note(1705, "1.7.0", null)))
        // The release is keyed under the app's package name in "apps"; the envelope below covers
        // these bytes.
        val payload = JSONObject()
            .put("revision", 2).put("schema_version", 2).put("min_sdk", 26).put("bundled_aa", "")
            .put("supported", JSONArray()).put("apps", JSONObject().put("com.pelrotia.auto", release))
            .toString().toByteArray()
        val dir = tmp.newFolder()
        File(dir, "config.json").writeText(FeedServer.envelope(payload, key.private))

        // use closes the server when the block ends, after the finally has cleared the property.
        FeedServer.start(dir).use { feed ->
            System.setProperty("pelrotia.config.url", feed.url)
            try {
                val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                ConfigStore.init(activity.application)
                // The trusted key is the Base64 of the public key's standard X.509 encoding, and
                // refresh must return true.
                assertTrue(ConfigStore.refresh(activity.application, listOf(Base64.getEncoder().encodeToString(key.public.encoded))))
                // recompute suspends, so it runs under runBlocking before the content is set.
                runBlocking { UpdateService.recompute(activity.application) }
                activity.setContent { KmTheme { UpdateScreen(HomeViewModel(activity.application), onSystemBack = {}) } }

                // The offer names 1.7.1, the newest version name, and the notes of that release
                // are shown beside the update button and an installed badge.
                compose.onNodeWithText(activity.getString(R.string.update_available_msg, "1.7.1")).assertIsDisplayed()
                compose.onNodeWithText("Faster reconnect").assertIsDisplayed()
                compose.onNodeWithText(activity.getString(R.string.update_now)).assertIsDisplayed()
                compose.onNodeWithText(activity.getString(R.string.update_badge_installed)).assertIsDisplayed()
            } finally {
                // Clearing the property in finally keeps it from reaching later tests in the same
                // JVM.
                System.clearProperty("pelrotia.config.url")
            }
        }
    }
}
