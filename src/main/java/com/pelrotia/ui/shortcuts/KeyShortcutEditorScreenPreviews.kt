/*
 * Renders design-time Compose previews for parts of the shortcut editor: two CarButtonEditor
 * states inside KmPreferenceGroup, several label strings, and two icons sized like
 * segmented-button icons. Each preview is private and passes no-op lambdas, so it only renders and
 * never changes state.
 */
package com.pelrotia.ui.shortcuts

import android.view.KeyEvent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.pelrotia.R
import com.pelrotia.coreapi.input.KeySelectionSource
import com.pelrotia.ui.components.KmPreferenceGroup

@Preview(showBackground = true)
@Composable
private fun PreferenceGroupPreview() {
    // Idle case: every captured value is null and isCapturing is false, the opposite end from
    // CarPreferenceGroupPreview below.
    KmPreferenceGroup {
        CarButtonEditor(
            capturedKeyCode = null,
            capturedButtonName = null,
            captureSource = null,
            isCapturing = false,
            isShellKey = false,
            enabled = true,
            onPick = {},
            onClear = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun ManualModeLabelPreview() {
    Text(stringResource(R.string.key_shortcut_manual_mode))
}

@Preview(showBackground = true)
@Composable
private fun DetectModeLabelPreview() {
    Text(stringResource(R.string.key_shortcut_detect_mode))
}

@Preview(showBackground = true)
@Composable
private fun ShortcutNameLabelPreview() {
    Text(stringResource(R.string.key_shortcut_name))
}

@Preview(showBackground = true)
@Composable
private fun ShellConfirmMessagePreview() {
    Text(stringResource(R.string.key_shortcut_shell_confirm_message))
}

@Preview(showBackground = true)
@Composable
private fun RowScope.DeleteLabelPreview() {
    Text(stringResource(R.string.key_shortcut_delete))
}

@Preview(showBackground = true)
@Composable
private fun CarPreferenceGroupPreview() {
    KmPreferenceGroup {
        // Fully populated case: a captured media-next key code with a display name, a detected
        // source, capture in progress and the shell-key flag on, so every optional input of the
        // editor is set.
        CarButtonEditor(
            capturedKeyCode = KeyEvent.KEYCODE_MEDIA_NEXT,
            capturedButtonName = "Next track",
            captureSource = KeySelectionSource.DETECTED,
            isCapturing = true,
            isShellKey = true,
            enabled = true,
            onPick = {},
            onClear = {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun TouchAppIconPreview() {
    // SegmentedButtonDefaults.IconSize gives the icon the same size a segmented button would use;
    // with a null contentDescription, accessibility services get no label for it.
    Icon(Icons.Filled.TouchApp, contentDescription = null, modifier = Modifier.size(SegmentedButtonDefaults.IconSize))
}

@Preview(showBackground = true)
@Composable
private fun ListIconPreview() {
    // The AutoMirrored variant flips in right-to-left layouts, and it is sized the same as the
    // TouchApp icon above.
    Icon(
        Icons.AutoMirrored.Filled.List,
        contentDescription = null,
        modifier = Modifier.size(SegmentedButtonDefaults.IconSize),
    )
}
