/*
 * Renders the Android ROM detail body: an intro paragraph in body-large, muted text, then two
 * SystemTier entries, the first marked with a star in the primary tint and the second with a check
 * in the muted on-surface-variant tint. Every string comes from resources, so wording changes go
 * in the string files, not here.
 */
package com.pelrotia.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelrotia.R

@Composable
fun composeAndroidRomDetail() {
    Text(
        text = stringResource(R.string.detail_android_rom_intro),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
    SystemTier(
        rank = Icons.Rounded.Star,
        tint = MaterialTheme.colorScheme.primary,
        title = stringResource(R.string.detail_android_rom_best_title),
        detail = stringResource(R.string.detail_android_rom_best_detail),
    )
    SystemTier(
        rank = Icons.Rounded.Check,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        title = stringResource(R.string.detail_android_rom_skin_title),
        detail = stringResource(R.string.detail_android_rom_skin_detail),
    )
}
