/*
 * Shows the runtime-compatibility note, read from string resources, through DetailCaption.
 */
package com.pelrotia.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelrotia.R

@Composable
fun composeRuntimeCompatibilityNote() {
    DetailCaption(stringResource(R.string.mirror_runtime_compatible_note))
}
