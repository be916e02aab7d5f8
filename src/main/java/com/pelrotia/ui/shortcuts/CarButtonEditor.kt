/*
 * Draws the car-key row of a shortcut rule and maps key codes to symbols and route labels. The
 * row's look comes only from its parameters: the chosen key code, its name, how it was chosen,
 * whether a capture is running and whether the rule runs a shell action. It reports taps through
 * onPick and onClear and keeps no state of its own, so the caller owns capturing and clearing.
 */
package com.pelrotia.ui.shortcuts

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.coreapi.input.KeyDefaultRoute
import com.pelrotia.coreapi.input.KeySelectionSource

/** Symbol of a car key, by its indicator; unknown keys get a generic controller symbol. */
fun carButtonIcon(keyCode: Int): ImageVector = when (KnownAaKeys.find(keyCode)?.iconRes) {
    // A null from KnownAaKeys.find, like any indicator not listed here, falls through to the
    // Gamepad symbol. Play/pause and play share the PlayArrow symbol.
    R.drawable.ic_key_indicator_home -> Icons.Filled.Home
    R.drawable.ic_key_indicator_back -> Icons.AutoMirrored.Filled.ArrowBack
    R.drawable.ic_key_indicator_call -> Icons.Filled.Call
    R.drawable.ic_key_indicator_end_call -> Icons.Filled.CallEnd
    R.drawable.ic_key_indicator_search -> Icons.Filled.Search
    R.drawable.ic_key_indicator_play_pause, R.drawable.ic_key_indicator_play -> Icons.Filled.PlayArrow
    R.drawable.ic_key_indicator_pause -> Icons.Filled.Pause
    R.drawable.ic_key_indicator_next -> Icons.Filled.SkipNext
    R.drawable.ic_key_indicator_previous -> Icons.Filled.SkipPrevious
    R.drawable.ic_key_indicator_media -> Icons.Filled.MusicNote
    R.drawable.ic_key_indicator_navigation -> Icons.Filled.Navigation
    R.drawable.ic_key_indicator_telephone -> Icons.Filled.Phone
    else -> Icons.Filled.Gamepad
}

/**
 * PROJECTION gets its own label, and every other route is labelled as the AA route.
 */
@Composable
fun defaultRouteLabel(route: KeyDefaultRoute): String = stringResource(
    if (route == KeyDefaultRoute.PROJECTION) R.string.key_shortcut_route_projection else R.string.key_shortcut_route_aa,
)

/** Heading of a group of choices in the action picker. */
@Composable
fun ActionGroupLabel(@StringRes text: Int) {
    Text(
        stringResource(text),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
    )
}

/**
 * The car key of a rule: its symbol and name, how it was chosen, a spinner while a key is being
 * learned, and a clear button once one is chosen. A shell action on the key is marked.
 */
@Composable
fun CarButtonEditor(
    capturedKeyCode: Int?,
    capturedButtonName: String?,
    captureSource: KeySelectionSource?,
    isCapturing: Boolean,
    isShellKey: Boolean,
    enabled: Boolean,
    onPick: () -> Unit,
    onClear: () -> Unit,
) {
    // A disabled row is dimmed to 38% opacity. The row also ignores taps while a capture runs, so
    // a second capture cannot be started from it.
    ListItem(
        modifier = Modifier
            .alpha(if (enabled) 1f else .38f)
            .clickable(enabled = enabled && !isCapturing, onClick = onPick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        leadingContent = {
            Icon(
                if (capturedKeyCode != null) carButtonIcon(capturedKeyCode) else Icons.Filled.Gamepad,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        },
        overlineContent = { Text(stringResource(R.string.key_shortcut_button)) },
        headlineContent = {
            Text(capturedButtonName ?: stringResource(R.string.key_shortcut_button_not_selected))
        },
        supportingContent = captureSource?.let { source ->
            {
                // The mode line appears only when a source is known. DETECTED reads as detected,
                // and any other source reads as manual.
                Text(
                    stringResource(
                        if (source == KeySelectionSource.DETECTED) R.string.key_shortcut_detect_mode
                        else R.string.key_shortcut_manual_mode,
                    ),
                )
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The shell marker sits before the trailing state and shows alongside whichever
                // state follows.
                if (isShellKey) {
                    Icon(Icons.Filled.Terminal, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                }
                when {
                    // Capturing is checked first, so the spinner replaces the clear button even
                    // when a key is already chosen.
                    isCapturing -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    // The clear button follows enabled, and its icon uses the cancel string as its
                    // content description.
                    capturedKeyCode != null -> IconButton(onClick = onClear, enabled = enabled) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.btn_cancel))
                    }
                    else -> Text(
                        stringResource(R.string.key_shortcut_choose_button),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
    )
}
