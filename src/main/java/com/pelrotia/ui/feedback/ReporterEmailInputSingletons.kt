/*
 * Private composables show the reporter email label and the invalid-email message, each as Text
 * read from string resources during composition.
 */
package com.pelrotia.ui.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrotia.R

@Composable private fun renderEmailLabel() = Text(stringResource(R.string.feedback_email_label))
@Composable private fun renderEmailInvalid() = Text(stringResource(R.string.feedback_email_invalid))
