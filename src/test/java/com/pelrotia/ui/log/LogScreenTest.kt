/*
 * Checks that LogScreen shows the no-root note instead of the log list when the machine has no
 * root.
 */
package com.pelrotia.ui.log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelrotia.R
import com.pelrotia.ui.theme.KmTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun withoutRootTheLogPageShowsTheNoRootNote() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { KmTheme { LogScreen(onBack = {}) } }

        // This machine has no root: the root probe of LogRepository fails and the lock note replaces the list.
        val note = activity.getString(R.string.log_no_root)
        // Polls the semantics tree for up to 20 seconds, because the note shows only after the
        // root probe has answered.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(note)).fetchSemanticsNodes().isNotEmpty() }
    }
}
