/*
 * Shows the GMS detail body as one body-large paragraph in the on-surface-variant color, with its
 * text read from a string resource.
 */
package com.pelrotia.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelrotia.R

@Composable
fun composeGmsDetail() {
    Text(
        text = stringResource(R.string.detail_gms_about),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}
