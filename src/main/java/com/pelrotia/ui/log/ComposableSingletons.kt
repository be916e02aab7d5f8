/*
 * Top-level composable lambdas for the log screen, each built once and reused as slot content.
 * They show an icon or text whose label is looked up from string resources during composition.
 */
package com.pelrotia.ui.log

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrotia.R

/**
 * The looked-up string also serves as the icon's content description for accessibility.
 */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, stringResource(R.string.log_refresh))
}
/**
 * onSurfaceVariant gives the hint a muted placeholder colour.
 */
internal val searchHint: @Composable () -> Unit = {
    Text(stringResource(R.string.log_search_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
}
internal val copyIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ContentCopy, stringResource(R.string.log_copy))
}
internal val earlierBootsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.log_earlier_boots))
}
