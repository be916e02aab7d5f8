/*
 * Shows a warning card for a locked mirroring gate, with a bold title above the lock reason and a
 * warning icon beside both. It takes a MirrorGate.Locked rather than any gate, so callers can only
 * show it once evaluate has returned Locked. The reason field is a string resource id, resolved
 * here while composing, so the card follows the current locale.
 */
package com.pelrotia.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelrotia.R
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.theme.KmTheme

/**
 * Warning card shown while the mirroring feature is locked, with the lock reason.
 */
@Composable
internal fun MirrorLockedBanner(locked: MirrorGate.Locked) {
    // Read once and reused as the icon tint, the title color and the blend target for the card
    // background.
    val warn = KmTheme.status.warning
    // The lerp at 0.12f moves the background 12% of the way from surface toward the warning color,
    // a faint tint that keeps the body text readable.
    KmCard(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        containerColor = lerp(MaterialTheme.colorScheme.surface, warn, 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, so the title text carries
            // the meaning.
            Icon(Icons.Rounded.PriorityHigh, null, tint = warn)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the row width left after the icon and spacer, so
            // long reasons wrap instead of overflowing.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.mirror_gate_title),
                    color = warn,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // This must be a valid string resource id; from evaluate it is either the
                // environment reason or one of the login and expired messages.
                Text(
                    stringResource(locked.reason),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
