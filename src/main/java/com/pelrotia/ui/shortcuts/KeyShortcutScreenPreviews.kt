/*
 * Renders design-time previews of KeyShortcutScreenContent in default, populated and locked
 * states, plus a standalone pending-status row and the projection confirm message. The screen
 * previews differ only in the state passed and in the editable and locked arguments. All callbacks
 * are no-ops, so these previews show layout without any interaction.
 */
package com.pelrotia.ui.shortcuts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.ui.settings.MirrorGate

@Preview(showBackground = true)
@Composable
private fun EmptyShortcutScreenPreview() {
    // Uses a default-constructed KeyShortcutUiState rather than the shortcutPreviewState shared by
    // the other screen previews.
    KeyShortcutScreenContent(
        state = KeyShortcutUiState(),
        onAddClick = {},
        onRuleClick = {},
        editable = true,
    )
}

@Preview(showBackground = true)
@Composable
private fun ShortcutScreenPreview() {
    KeyShortcutScreenContent(
        state = shortcutPreviewState,
        onAddClick = {},
        onRuleClick = {},
        editable = true,
    )
}

/**
 * Takes the same arguments as ShortcutScreenPreview; the name parameter labels this entry Default
 * in the preview pane.
 */
@Preview(showBackground = true, name = "Default")
@Composable
private fun ShortcutScreenDefaultPreview() {
    KeyShortcutScreenContent(
        state = shortcutPreviewState,
        onAddClick = {},
        onRuleClick = {},
        editable = true,
    )
}

@Preview(showBackground = true)
@Composable
private fun PendingStatusRowPreview() {
    // Builds the pending row on its own: 16 dp padding, an hourglass icon, a 12 dp gap, and a text
    // column that takes the remaining width through weight(1f).
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.HourglassEmpty,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.key_shortcut_pending_title),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The secondary line uses onSurfaceVariant and bodySmall, so it reads quieter than the
            // primary-colored SemiBold title above.
            Text(
                stringResource(R.string.key_shortcut_pending_apply),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun ProjectionConfirmMessagePreview() {
    Text(stringResource(R.string.key_shortcut_projection_confirm_message))
}

@Preview(showBackground = true)
@Composable
private fun LockedScreenPreview() {
    // editable is false and locked carries a MirrorGate.Locked built from a string resource, which
    // shows the populated screen in its locked state.
    KeyShortcutScreenContent(
        state = shortcutPreviewState,
        onAddClick = {},
        onRuleClick = {},
        editable = false,
        locked = MirrorGate.Locked(R.string.mirror_locked_login),
    )
}
