package com.pelrotia.ui.home

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrotia.R
import com.pelrotia.license.AccountAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    @get:Rule
    val host = ComposeHost()
    private val rule get() = host.compose

    private lateinit var vm: HomeViewModel

    /** The Home tab, a card's detail page and the operation dialog, wired as the app's root wires them. */
    private fun showHome() {
        host.setContent {
            vm = viewModel()
            var open by remember { mutableStateOf<CheckCard?>(null) }
            val cards by vm.cards.collectAsState()
            val detail = open?.let { o -> cards.firstOrNull { it.id == o.id } ?: o }
            if (detail == null) {
                HomeScreen(vm, { open = it }, {}, emptyList(), {}, AccountAction.NONE)
            } else {
                DetailScreen(detail, vm, false, {}, {}, { open = null })
            }
            val op by vm.op.collectAsState()
            op?.let { OpDialog(it, { vm.reboot("after_deploy") }, vm::dismissOp) }
        }
    }

    private fun text(id: Int) = host.activity.getString(id)

    private fun waitForText(s: String) = host.waitFor(20_000) {
        rule.onAllNodes(hasText(s)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun mirrorCardOpensItsDetailPage() {
        showHome()
        // The tab itself starts the health check; the mirror card settles on "no root".
        host.waitFor(20_000) { vm.cards.value.none { it.status == CheckStatus.CHECKING } }
        rule.onNodeWithText(text(R.string.card_mirror_title)).performClick()
        waitForText(text(R.string.detail_rz_verdict_noroot))
        rule.onNodeWithText(text(R.string.detail_root_recheck)).assertExists()
    }

    @Test
    fun deployWithoutRootEndsInFailureInTheOpDialog() {
        showHome()
        rule.runOnIdle { vm.deploy() }
        host.waitFor(20_000) { vm.op.value?.running == false }
        val op = vm.op.value!!
        assertFalse(op.ok)
        assertEquals(text(R.string.op_deploy_title), op.title)
        // A failed deploy offers no reboot, only Close.
        rule.onNodeWithText(text(R.string.btn_close)).assertExists().performClick()
        rule.runOnIdle { assertEquals(null, vm.op.value) }
    }
}
