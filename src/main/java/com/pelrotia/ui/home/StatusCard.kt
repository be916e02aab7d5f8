/*
 * Renders check statuses as Compose cards: a compact tappable row for each check and a larger hero
 * card tinted with the status colour. Both cards get their glyph and spoken label from visualOf
 * and their colour from KmTheme.status.of, using the same CheckStatus. StatusCard hands its whole
 * CheckCard back to onClick, so the caller chooses what a tap does. StatusBadge draws the optional
 * badge label in the card's title row.
 */
package com.pelrotia.ui.home

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrotia.R
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.components.KmStatusIcon
import com.pelrotia.ui.theme.KmTheme
import com.pelrotia.ui.theme.TabLayout
import com.pelrotia.ui.theme.of

/**
 * Lays out one check as an icon, a title with an optional badge, up to three lines of detail and a
 * trailing slot, inside a card that passes the same card instance to onClick.
 */
@Composable
fun StatusCard(
    card: CheckCard,
    onClick: (CheckCard) -> Unit,
) {
    val visual = visualOf(card.status)
    val color = KmTheme.status.of(card.status)
    KmCard(
        modifier = Modifier.padding(vertical = TabLayout.CardInsetV),
        onClick = { onClick(card) },
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null icon draws nothing, and the text column then starts 14dp from the row
            // padding. Every status that visualOf currently maps has an icon.
            visual.icon?.let {
                // Only CHECKING animates, which pairs the moving icon with the hourglass glyph.
                KmStatusIcon(color, it, animated = card.status == CheckStatus.CHECKING)
            }
            // weight(1f) gives the text column all the width left after the icon and the fixed
            // 24dp trailing slot, so long text ellipsizes instead of pushing the chevron out.
            Column(
                modifier = Modifier
                    .padding(start = 14.dp)
                    .weight(1f),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the weighted space, so the badge keeps its natural width and
                    // the title is the part that truncates to one line.
                    Text(
                        card.title,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    card.badgeLabel?.let {
                        Spacer(Modifier.width(8.dp))
                        StatusBadge(it)
                    }
                }
                // When the detail is empty, no Text is emitted, so the card shrinks to the title
                // row instead of keeping a blank line.
                if (card.detail.isNotEmpty()) {
                    Text(
                        card.detail,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Chevron hints the card is tappable; while checking, a spacer keeps the same room.
            val trail = Modifier.padding(start = 8.dp).size(24.dp)
            if (card.status != CheckStatus.CHECKING) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = stringResource(R.string.card_view_details),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = trail,
                )
            } else {
                Spacer(trail)
            }
        }
    }
}

/** Large status summary card tinted with the status colour; clickable only when [onClick] is set. */
@Composable
fun StatusHero(
    status: CheckStatus,
    title: String,
    reason: String,
    onClick: (() -> Unit)? = null,
) {
    val visual = visualOf(status)
    val color = KmTheme.status.of(status)
    // lerp at 0.13f moves each colour channel 13% of the way from surface toward the status
    // colour, giving a faint tint. Passing a null onClick is how the hero stays non-clickable.
    KmCard(
        modifier = Modifier.padding(vertical = TabLayout.CardInsetV),
        onClick = onClick,
        containerColor = lerp(
            MaterialTheme.colorScheme.surface, color, 0.13f,
        ),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon sits on a plain surface-coloured 48dp tile so the tinted glyph stands out
            // from the tinted card.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.Center,
            ) {
                visual.icon?.let {
                    // The status label is used as the content description, so screen readers
                    // announce the status here. StatusCard passes no label to KmStatusIcon.
                    Icon(
                        it,
                        contentDescription = stringResource(visual.label),
                        tint = color,
                        modifier = Modifier.size(30.dp),
                    )
                }
            }
            Column(modifier = Modifier.padding(start = 16.dp)) {
                // The title takes the status colour. The reason text has no maxLines, so it wraps
                // to any height.
                Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = color)
                Text(
                    reason,
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun StatusBadge(label: String) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Text(
            label,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/**
 * The when has no else branch, so adding a CheckStatus value fails compilation until a visual is
 * mapped here. ACTION and WARNING share the PriorityHigh glyph and differ only by label and by
 * theme colour.
 */
private fun visualOf(status: CheckStatus): StatusVisual =
    when (status) {
        CheckStatus.OK ->
            StatusVisual(Icons.Rounded.Check, R.string.status_ok)
        CheckStatus.ACTION ->
            StatusVisual(Icons.Rounded.PriorityHigh, R.string.status_action)
        CheckStatus.WARNING ->
            StatusVisual(Icons.Rounded.PriorityHigh, R.string.status_warning)
        CheckStatus.BLOCKED ->
            StatusVisual(Icons.Rounded.Close, R.string.status_blocked)
        CheckStatus.CHECKING ->
            StatusVisual(Icons.Filled.HourglassEmpty, R.string.status_checking)
    }

/** Icon and spoken label of one status. */
private data class StatusVisual(
    val icon: ImageVector?,
    @param:StringRes val label: Int,
)
