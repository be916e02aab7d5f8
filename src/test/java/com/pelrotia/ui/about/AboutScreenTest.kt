package com.pelrotia.ui.about

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrotia.R
import com.pelrotia.ui.theme.KmTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aboutShowsTheVersionAndOpensTheLicences() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            KmTheme {
                var licenses by remember { mutableStateOf(false) }
                if (licenses) LicensesScreen() else AboutScreen(onOpenLicenses = { licenses = true })
            }
        }

        compose.onNodeWithText(activity.getString(R.string.about_version, "1.7.0", 1705)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.about_row_licenses)).performClick()
        compose.onNodeWithText("kotlinx.coroutines").assertIsDisplayed()
    }
}
