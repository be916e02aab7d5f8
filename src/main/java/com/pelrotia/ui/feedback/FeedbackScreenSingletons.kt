/*
 * Each composable shows one localized resource string as Text, for labels and hints of a feedback
 * title and description; being private, they can be called only from composable code in this file.
 */
package com.pelrotia.ui.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrotia.R

@Composable private fun renderTitleLabel() = Text(stringResource(R.string.feedback_title_label))
@Composable private fun renderTitleHint() = Text(stringResource(R.string.feedback_title_hint))
@Composable private fun renderDescLabel() = Text(stringResource(R.string.feedback_desc_label))
@Composable private fun renderDescHint() = Text(stringResource(R.string.feedback_desc_hint))
/**
 * Emits nothing, so calling it adds no UI.
 */
@Composable private fun renderPlaceholder() {}
