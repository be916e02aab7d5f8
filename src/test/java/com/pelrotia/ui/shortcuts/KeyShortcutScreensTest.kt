package com.pelrotia.ui.shortcuts

import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.coreapi.input.KeyShortcutAction
import com.pelrotia.coreapi.input.KeyShortcutRule
import com.pelrotia.shortcuts.KeyShortcutProviderTest.Companion.GEARHEAD_UID
import com.pelrotia.shortcuts.KeyShortcutProviderTest.Companion.callAs
import com.pelrotia.shortcuts.KeyShortcutProviderTest.Companion.installGearhead
import com.pelrotia.shortcuts.KeyShortcutProviderTest.Companion.startLiveSession
import com.pelrotia.shortcuts.KeyShortcutRepository
import com.pelrotia.ui.home.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyShortcutScreensTest {
    @get:Rule
    val host = ComposeHost()
    private val rule get() = host.compose
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private fun text(id: Int) = ctx.getString(id)
    private fun stored() = KeyShortcutRepository.create(ctx).load().rules

    /** The page shown, which the test turns: null = the list, otherwise the editor of a key (NEW for a new rule). */
    private var page by mutableStateOf<Int?>(null)
    /** What the pages asked of the app's navigation (MainActivity's, which MainActivityTest goes through). */
    private val asked = mutableListOf<String>()
    private fun show(p: Int?) = rule.runOnIdle { page = p }

    private fun showScreens() = host.setContent {
        // Built on this test's Application: the default factory can hold the one of an earlier test.
        val vm: KeyShortcutViewModel = viewModel { KeyShortcutViewModel(ctx) }
        when (val p = page) {
            null -> KeyShortcutScreen(vm, onAddClick = { asked += "add" }, onRuleClick = { asked += "open $it" })
            else -> KeyShortcutEditorScreen(
                keyCode = p.takeIf { it != NEW },
                vm = vm,
                onSystemBack = { asked += "back" },
                onSaved = { asked += "saved $it" },
            )
        }
    }

    /** Scrolls the row into view first: dialogs and pages are taller than the test screen. */
    private fun SemanticsNodeInteraction.tap() {
        runCatching { performScrollTo() }
        performClick()
    }
    private fun click(s: String) = rule.onNode(hasText(s) and !hasAnyAncestor(isDialog())).tap()
    private fun clickInDialog(s: String) = rule.onAllNodes(hasText(s) and hasAnyAncestor(isDialog())).onLast().tap()

    /**
     * One flow, as a user goes through it: the list shows a saved rule; a new rule on the same key
     * conflicts; a new rule on another key gets a tap action and a confirmed shell long-press, is
     * saved and listed; the first rule is deleted.
     */
    @Test
    fun listEditorConflictSaveAndDelete() {
        KeyShortcutRepository.create(ctx).update {
            it.copy(rules = listOf(KeyShortcutRule(KeyEvent.KEYCODE_MEDIA_NEXT, "Skip song", tapAction = KeyShortcutAction.OpenHome)))
        }
        showScreens()
        rule.onNodeWithText("Skip song").assertExists()
        rule.onNodeWithText(ctx.getString(R.string.key_shortcut_rule_summary,
            text(R.string.key_shortcut_action_home),
            ctx.getString(R.string.key_shortcut_action_inherit_value, text(R.string.key_shortcut_route_aa)))).assertExists()

        // A new rule on a key that already has one conflicts.
        click(text(R.string.key_shortcut_add))
        assertEquals("add", asked.last())
        show(NEW)
        click(text(R.string.key_shortcut_manual_mode))
        click(text(R.string.key_shortcut_button_not_selected))
        clickInDialog(text(R.string.key_shortcut_key_name_next_track))
        rule.onNodeWithText(text(R.string.key_shortcut_already_configured_title)).assertExists()
        clickInDialog(text(R.string.btn_cancel))

        // Another key: tap opens Home, long press runs a shell command (confirmed once).
        click(text(R.string.key_shortcut_button_not_selected))
        clickInDialog(text(R.string.key_shortcut_key_name_previous_track))
        click(text(R.string.key_shortcut_tap))
        clickInDialog(text(R.string.key_shortcut_action_home))
        clickInDialog(text(R.string.btn_save))
        click(text(R.string.key_shortcut_long_press))
        clickInDialog(text(R.string.key_shortcut_action_shell))
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("  input keyevent 3 ")
        clickInDialog(text(R.string.btn_save)) // the command
        clickInDialog(text(R.string.btn_save)) // the action
        click(text(R.string.btn_save))
        rule.onNodeWithText(text(R.string.key_shortcut_shell_confirm_title)).assertExists()
        assertEquals(1, stored().size)
        clickInDialog(text(R.string.key_shortcut_shell_confirm))

        host.waitFor(10_000) { asked.last() == "saved ${KeyEvent.KEYCODE_MEDIA_PREVIOUS}" }
        val saved = stored().single { it.keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS }
        assertEquals(text(R.string.key_shortcut_key_name_previous_track), saved.displayName)
        assertEquals(KeyShortcutAction.OpenHome, saved.tapAction)
        assertEquals(KeyShortcutAction.RunShell("input keyevent 3"), saved.longPressAction)
        show(null)
        rule.onNodeWithText(text(R.string.key_shortcut_key_name_previous_track)).assertExists()

        // Deleting the first rule closes its page.
        click("Skip song")
        assertEquals("open ${KeyEvent.KEYCODE_MEDIA_NEXT}", asked.last())
        show(KeyEvent.KEYCODE_MEDIA_NEXT)
        click(text(R.string.key_shortcut_delete))
        clickInDialog(text(R.string.key_shortcut_delete_confirm))
        host.waitFor(10_000) { asked.last() == "back" }
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS), stored().map { it.keyCode })
        show(null)
        rule.onNodeWithText("Skip song").assertDoesNotExist()
    }

    /**
     * Detect mode during a live car session: the key that the car app reports to KeyShortcutProvider
     * while the editor is learning becomes the rule's key.
     */
    @Test
    fun editorLearnsTheKeyReportedByTheCar() {
        installGearhead(ctx)
        startLiveSession(ctx)
        fun call(uid: Int, method: String, extras: Bundle? = null) = callAs(ctx, uid, method, extras)
        // The car app has applied the stored shortcuts, so learning may start.
        call(GEARHEAD_UID, "ack_revision", Bundle().apply { putLong("revision", KeyShortcutRepository.create(ctx).load().revision) })
        page = NEW
        showScreens()

        host.waitFor { rule.onAllNodes(hasText(text(R.string.key_shortcut_button_not_selected)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click(text(R.string.key_shortcut_button_not_selected))
        host.waitFor { call(Process.myUid(), "get_state").getString("learning_result") == "WAITING" }
        val nonce = call(Process.myUid(), "get_state").getString("nonce")
        val reported = call(GEARHEAD_UID, "report_learned_key", Bundle().apply {
            putString("nonce", nonce)
            putInt("key_code", KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        })
        assertEquals("LEARNED", reported.getString("result"))
        host.waitFor { rule.onAllNodes(hasText(text(R.string.key_shortcut_key_name_previous_track))).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text(R.string.key_shortcut_detect_mode)).assertCountEquals(2) // the mode button and the key's source
    }

    private companion object {
        const val NEW = -1
    }
}
