/*
 * Two text labels read from string resources; the RowScope receiver means they can only be called
 * inside a row, such as button content.
 */
package com.pelrotia.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelrotia.R

@Composable
fun RowScope.composeOpenAutoLabel() {
    Text(stringResource(R.string.migrate_open_auto))
}

@Composable
fun RowScope.composeRetryLabel() {
    Text(stringResource(R.string.action_retry))
}
