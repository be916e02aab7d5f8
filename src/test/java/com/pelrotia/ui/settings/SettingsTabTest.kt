/*
 * Robolectric Compose tests of SettingsTab. Each test opens a setting's dialog, acts in it, and
 * checks what reaches the projection preferences in KmConfig and what the tab shows back. The
 * density test also installs a scripted root shell backed by a temporary folder, so the config
 * backup written through root can be read back. The licence test passes a closed MirrorGate. The
 * picker, command and wallpaper tests use Robolectric shadows of the package manager, content
 * resolver and activity results.
 */
package com.pelrotia.ui.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.config.BackupRestoreTest
import com.pelrotia.config.ConfigBackupStore
import com.pelrotia.config.ConfigSnapshot
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.config.CreateVirtualDisplayBefore
import com.pelrotia.coreapi.config.DisplayDpi
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.coreapi.config.WallpaperFile
import com.pelrotia.deploy.ScriptedShell
import com.pelrotia.license.LicenseUiState
import com.pelrotia.ui.home.ComposeHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule
    val host = ComposeHost()
    private val rule get() = host.compose
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private fun text(id: Int) = ctx.getString(id)

    /**
     * Defaults to an open gate. Each call builds a new activity through ComposeHost.
     */
    private fun show(gate: MirrorGate = MirrorGate.Open) =
        host.setContent { SettingsTab(gate, scroll = rememberScrollState(), onOpenKeyShortcuts = {}) }

    /**
     * Matches only inside a dialog, so a label that the tab itself also shows is not picked. The
     * scroll is attempted and its failure ignored, because not every node sits in a scrollable
     * container.
     */
    private fun inDialog(s: String) = rule.onNode(hasText(s) and hasAnyAncestor(isDialog())).apply { runCatching { performScrollTo() } }

    @Test
    fun changedDensityIsStoredInKmDisplayShownBackAndReachesTheRootSnapshot() {
        val adb = Files.createTempDirectory("adb").toFile()
        // The scripted shell works on the temporary adb folder. The finally block uninstalls the
        // shell and deletes the folder.
        ScriptedShell.install(BackupRestoreTest.folderRootShell(adb))
        try {
            show()
            rule.onNodeWithText(text(R.string.set_dpi)).performClick()
            // The density dialog's only text field takes the new value.
            rule.onNode(hasSetTextAction()).performTextReplacement("220")
            inDialog(text(R.string.btn_save)).performClick()
            rule.waitForIdle()
            assertEquals(220, DisplayDpi.get(KmConfig.projectionPrefs(ctx)))
            // set_dpi_value formats the number into the row, so seeing 220 means the tab read the
            // stored value back.
            rule.onNodeWithText(ctx.getString(R.string.set_dpi_value, 220)).assertExists()
            // The root snapshot that a reinstall restores carries the new density.
            host.waitFor { ConfigBackupStore.read()?.let(ConfigSnapshot::parse)?.values?.get(DisplayDpi.key) == "220" }
        } finally {
            // Installing null removes the scripted shell, so later tests do not run their root
            // commands through it.
            ScriptedShell.install(null)
            adb.deleteRecursively()
        }
    }

    @Test
    fun withoutLicenceTheTabShowsTheLockAndDisablesItsControls() {
        // A signed-out licence with the core key present gives a closed gate. The tab then shows
        // the login lock, and its rows stay visible but disabled.
        show(MirrorGate.evaluate(null, LicenseUiState.SignedOut, coreKeyMissing = false))
        rule.onNodeWithText(text(R.string.mirror_gate_title)).assertExists()
        rule.onNodeWithText(text(R.string.mirror_locked_login)).assertExists()
        rule.onNodeWithText(text(R.string.set_enable_mirror)).assertIsNotEnabled()
        rule.onNodeWithText(text(R.string.set_dpi)).assertIsNotEnabled()
        rule.onNodeWithText(text(R.string.set_exec_before)).assertIsNotEnabled()
    }

    /**
     * Types [query] in the picker's search until [label] shows. Under the compose test the app list
     * is handed back on the IO thread and a dialog composed meanwhile can miss it; the search
     * field's change recomposes the list (a trailing space alternates, the picker trims it).
     */
    private fun searchPicker(query: String, label: String) {
        // turn alternates between no trailing space and one, so each replacement changes the text
        // and recomposes the list.
        var turn = 0
        host.waitFor {
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(query + " ".repeat(turn++ % 2))
            rule.onAllNodes(hasText(label) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun packagePickerChoosesAnAppAndClearsBackToTheDefault() {
        val pkg = "org.example.nav"
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            // nonLocalizedLabel gives the app a label without any resources. The launcher intent
            // filter added below is what lets the picker list the app.
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Example Nav" }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        show()

        rule.onNodeWithText(text(R.string.set_startup_app)).performScrollTo().assertIsEnabled().performClick()
        searchPicker("Example", "Example Nav")
        inDialog("Example Nav").performClick()
        rule.waitForIdle()
        assertEquals(pkg, StartupApp.get(KmConfig.projectionPrefs(ctx)))
        rule.onNodeWithText("Example Nav").assertExists()

        // The default entry clears the row, so the setting falls back to its default.
        rule.onNodeWithText(text(R.string.set_startup_app)).performScrollTo().performClick()
        // An empty query shows the picker's default section, whose entry is labelled with the
        // default package.
        searchPicker("", text(R.string.set_pkg_default_section))
        inDialog(StartupApp.default!!).performClick()
        rule.waitForIdle()
        assertEquals(StartupApp.default, StartupApp.get(KmConfig.projectionPrefs(ctx)))
        // Picking the default clears the stored string instead of writing the default's value, so
        // get falls back to StartupApp.default.
        assertEquals("", KmConfig.projectionPrefs(ctx).getString(StartupApp.key, ""))
    }

    @Test
    fun beforeCommandIsSavedTrimmed() {
        show()
        rule.onNodeWithText(text(R.string.set_exec_before)).performScrollTo().performClick()
        // The leading and trailing spaces test the trimming on save.
        rule.onNode(hasSetTextAction()).performTextReplacement("  settings put global foo 1  ")
        inDialog(text(R.string.btn_save)).performClick()
        rule.waitForIdle()
        assertEquals("settings put global foo 1", CreateVirtualDisplayBefore.get(KmConfig.projectionPrefs(ctx)))
        rule.onNodeWithText(text(R.string.set_cmd_configured)).assertExists()
    }

    @Test
    fun aPickedWallpaperIsStoredAndAPickThatCannotBeReadKeepsIt() {
        show()
        fun pick(input: InputStream) {
            // The uri is made distinct from the stream's hash code, so the two picks register
            // separate streams.
            val uri = Uri.parse("content://picker/${input.hashCode()}")
            shadowOf(ctx.contentResolver).registerInputStream(uri, input)
            rule.onNodeWithText(text(R.string.set_proj_wallpaper)).performScrollTo().performClick()
            inDialog(text(R.string.set_proj_wallpaper_custom)).performClick()
            val activity = shadowOf(host.activity)
            // Answers the intent the tab started with RESULT_OK and the uri, as a system picker
            // would.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            rule.waitForIdle()
        }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick(png.inputStream())
        // The file name comes from WallpaperFile. The byte comparison below requires the picked
        // PNG to be stored unchanged, not re-encoded.
        val stored = File(ctx.filesDir, "projection_wallpaper/" + WallpaperFile.get(KmConfig.projectionPrefs(ctx)))
        assertArrayEquals(png, stored.readBytes())

        // A file that breaks off while it is read, as a cloud file can.
        pick(object : InputStream() { override fun read(): Int = throw IOException("connection lost") })
        // Every read throws, so the copy fails at its first byte and the tab reports the pick as
        // invalid.
        assertEquals(text(R.string.set_proj_wallpaper_invalid), ShadowToast.getTextOfLatestToast())
        // The earlier wallpaper is still on disk byte for byte, so a failed read does not replace
        // it.
        assertArrayEquals(png, stored.readBytes())
    }
}
