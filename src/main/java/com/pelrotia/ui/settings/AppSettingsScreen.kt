/*
 * Renders the app settings page as an account card followed by one group of arrow preferences for
 * language, feedback, update, logs and about. Most clicks go straight to caller-supplied
 * callbacks. Language is handled here instead: a remembered flag opens a radio dialog. Picking a
 * row applies its tag through AppCompatDelegate and also passes it to KmConfig.set under
 * AppLocale. The update row reads the UpdateDecision to choose its summary text and color.
 */
package com.pelrotia.ui.settings

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.pelrotia.R
import com.pelrotia.license.AccountInfo
import com.pelrotia.license.LicenseUiState
import com.pelrotia.ui.components.KmArrowPreference
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmPreferenceGroup
import com.pelrotia.ui.components.KmRadioChoiceRow
import com.pelrotia.ui.license.AccountCard
import com.pelrotia.update.UpdateDecision

/**
 * Every parameter has a default, so the screen can be called with none: a signed-out account, no
 * account info, no update and no-op callbacks.
 */
@Composable
fun AppSettingsScreen(
    modifier: Modifier = Modifier,
    state: LicenseUiState = LicenseUiState.SignedOut,
    info: AccountInfo? = null,
    decision: UpdateDecision = UpdateDecision.None,
    onUpdateClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onLogsClick: () -> Unit = {},
    onFeedbackClick: () -> Unit = {},
    onAccountAction: () -> Unit = {},
    onAccountSecondaryAction: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Controls whether the language dialog shows. The language row sets it true, and dismissing or
    // choosing a row sets it false.
    var askLang by remember { mutableStateOf(false) }
    // Label-to-tag pairs in display order. The first label is localized, while the rest are
    // written in their own language.
    val supported = listOf(
        stringResource(R.string.lang_follow_system) to "",
        "English" to "en",
        "Español" to "es",
        "Português" to "pt",
        "Français" to "fr",
        "한국어" to "ko",
        "日本語" to "ja",
        "简体中文" to "zh-CN",
        "繁體中文" to "zh-TW",
    )
    // Returns a comma-separated tag list, which is empty when no app-specific locale has been set.
    val curTag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
    // Matches by prefix, so region variants share one label; for example, "pt-BR" shows
    // "Português". Chinese tags containing "TW" map to traditional, other Chinese tags to
    // simplified, and any unmatched tag falls back to "English".
    val currentLabel = when {
        curTag.isEmpty() -> stringResource(R.string.lang_follow_system)
        curTag.startsWith("es") -> "Español"
        curTag.startsWith("pt") -> "Português"
        curTag.startsWith("fr") -> "Français"
        curTag.startsWith("ko") -> "한국어"
        curTag.startsWith("ja") -> "日本語"
        curTag.startsWith("zh") && curTag.contains("TW") -> "繁體中文"
        curTag.startsWith("zh") -> "简体中文"
        else -> "English"
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AccountCard(state, info, onAccountAction, onAccountSecondaryAction, Modifier.padding(horizontal = 12.dp, vertical = 6.dp))

        KmPreferenceGroup(modifier = Modifier.fillMaxWidth()) {
            KmArrowPreference(
                title = stringResource(R.string.app_set_language),
                icon = Icons.Filled.Language,
                value = currentLabel,
                onClick = { askLang = true },
            )
            KmArrowPreference(
                title = stringResource(R.string.app_set_feedback),
                icon = Icons.Filled.BugReport,
                onClick = onFeedbackClick,
            )
            // Only an Available decision gives a version summary in the primary color; any other
            // decision shows the "none" summary in onSurfaceVariant.
            val av = decision as? UpdateDecision.Available
            // If the latest release is null or lacks a versionName, an empty string is formatted
            // into the summary.
            KmArrowPreference(
                title = stringResource(R.string.app_set_refresh_config),
                icon = Icons.Filled.SystemUpdateAlt,
                value = if (av != null)
                    stringResource(R.string.update_entry_sum_available, av.release.latest?.versionName ?: "")
                else stringResource(R.string.update_entry_sum_none),
                color = if (av != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onUpdateClick,
            )
            KmArrowPreference(title = stringResource(R.string.title_logs), icon = Icons.AutoMirrored.Filled.ListAlt, onClick = onLogsClick)
            KmArrowPreference(title = stringResource(R.string.app_set_about), icon = Icons.Filled.Info, showDivider = false, onClick = onAboutClick)
        }
    }

    if (askLang) {
        KmDialog(
            onDismissRequest = { askLang = false },
            title = stringResource(R.string.app_set_language),
            content = {
                Column {
                    supported.forEach { (name, tag) ->
                        // An empty tag stands for following the system language
                        val sel = curTag == tag || (tag.isEmpty() && curTag.isEmpty())
                        KmRadioChoiceRow(name, sel, {
                            askLang = false
                            // An empty tag yields an empty locale list, which returns the app to
                            // the system language.
                            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                            // A blank tag is passed as null rather than an empty string, so the
                            // follow-system choice is recorded as no value.
                            com.pelrotia.config.KmConfig.set(ctx, com.pelrotia.coreapi.config.AppLocale, tag.ifBlank { null })
                        })
                    }
                }
            },
        )
    }
}
