/*
 * Draws a rounded close icon whose content description comes from a string resource, so screen
 * readers can announce it.
 */
package com.pelrotia.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelrotia.R

@Composable
fun composeCloseIcon() {
    Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.promo_close))
}
