/*
 * Builds settings-style rows in Compose: a group wrapper puts an optional coloured title above a
 * KmCard, and three row kinds (arrow, switch, action) each wrap a flat, transparent ListItem with
 * an optional tinted icon tile and an optional divider below. A disabled state is shown by dimming
 * the row to DisabledAlpha and switching off its click handler. The switch row sends taps on the
 * whole row to its callback with the inverted value. Two private functions render one of each row
 * inside a group, under a light and a dark KmTheme.
 */
package com.pelrotia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrotia.ui.theme.KmTheme

/**
 * A getter rather than a stored val because ListItemDefaults.colors is composable and can only be
 * read during composition; the transparent container lets the enclosing card's background show
 * through every row.
 */
private val transparentItem
  @Composable get() = ListItemDefaults.colors(containerColor = Color.Transparent)

/**
 * The alpha applied to a row, or to a group title, when its enabled flag is false; 1f is used
 * otherwise.
 */
private const val DisabledAlpha = .38f

@Composable
fun KmPreferenceGroup(
    modifier: Modifier = Modifier,
    title: String? = null,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Here enabled only dims the title: rows inside content are not disabled by it and take their
    // own enabled argument.
    Column(modifier = modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        if (title != null) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .padding(start = 16.dp, top = 8.dp, bottom = 6.dp)
                    .alpha(if (enabled) 1f else DisabledAlpha),
            )
        }
        KmCard { content() }
    }
}

/**
 * Draws a 34dp rounded square filled with the colour at 12% alpha and the icon at full colour in
 * its centre; the null contentDescription leaves the icon out of accessibility as decoration.
 */
@Composable
private fun LeadingIconTile(
    icon: ImageVector,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(color.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(20.dp),
        )
    }
}

@Composable
fun KmArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    summary: String? = null,
    value: String? = null,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    showDivider: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(modifier = modifier) {
        // With enabled false, clickable ignores taps while the row stays visible but dimmed.
        ListItem(
            modifier = Modifier
                .alpha(if (enabled) 1f else DisabledAlpha)
                .clickable(enabled = enabled, onClick = onClick),
            colors = transparentItem,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            leadingContent = icon?.let { { LeadingIconTile(it) } },
            headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            supportingContent = summary?.let {
                { Text(summary, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The value is capped at 160dp on one line, so a long value ellipsizes instead
                    // of crowding the title. The 4dp spacer before the arrow is only added when a
                    // value is shown.
                    if (value != null) {
                        Text(
                            value,
                            modifier = Modifier.widthIn(max = 160.dp),
                            color = color,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )

        // The divider starts 16dp in without an icon and 64dp in with one, clearing the leading
        // tile area.
        if (showDivider) {
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                modifier = Modifier.padding(start = if (icon == null) 16.dp else 64.dp),
            )
        }
    }
}

@Composable
fun KmSwitchPreference(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    summary: String? = null,
    checked: Boolean,
    showDivider: Boolean = true,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) = Column(modifier = modifier) {
    // Keyed on checked and onCheckedChange so the lambda is rebuilt when either changes; with
    // checked true, a tap calls onCheckedChange(false).
    val onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    // The Switch gets onCheckedChange null, so it only shows the state; the row's clickable is the
    // single input path, and toggling happens only after the caller feeds back the new checked
    // value.
    ListItem(
        modifier = Modifier
            .alpha(if (enabled) 1f else DisabledAlpha)
            .clickable(enabled = enabled, onClick = onClick),
        colors = transparentItem,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        leadingContent = icon?.let { { LeadingIconTile(icon) } },
        headlineContent = { Text(title) },
        supportingContent = summary?.let { { Text(summary) } },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        },
    )

    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            modifier = Modifier.padding(start = if (icon == null) 16.dp else 64.dp),
        )
    }
}

@Composable
fun KmActionPreference(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    color: Color = MaterialTheme.colorScheme.onSurface,
    showDivider: Boolean = false,
) = Column(modifier = modifier) {
    // Action rows have no enabled flag or dimming. The color tints both the text and the icon
    // tile, and showDivider defaults to false here, unlike the other rows.
    ListItem(
        headlineContent = { Text(title, color = color) },
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = icon?.let { { LeadingIconTile(it, color) } },
        colors = transparentItem,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    )
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            modifier = Modifier.padding(start = if (icon == null) 16.dp else 64.dp),
        )
    }
}

/**
 * The light and dark functions differ in theme and in the switch's checked value, so both switch
 * states are shown.
 */
@Composable
private fun KmPreferencePreviewLight() = KmTheme(
    darkTheme = false,
) {
    KmPreferenceGroup {
        KmArrowPreference(
            title = "Title",
            summary = "Summary content",
            icon = Icons.Filled.Palette,
            value = "Value content",
            onClick = {},
        )
        KmSwitchPreference(
            title = "Switch checked",
            summary = "Summary content",
            icon = Icons.Filled.Palette,
            checked = true,
            onCheckedChange = {},
        )
        KmActionPreference(
            title = "Title",
            icon = Icons.Filled.Palette,
            onClick = {},
            showDivider = true,
        )
    }
}

@Composable
private fun KmPreferencePreviewDark() = KmTheme(
    darkTheme = true,
) {
    KmPreferenceGroup {
        KmArrowPreference(
            title = "Title",
            summary = "Summary content",
            icon = Icons.Filled.Palette,
            value = "Value content",
            onClick = {},
        )
        KmSwitchPreference(
            title = "Switch unchecked",
            summary = "Summary content",
            icon = Icons.Filled.Palette,
            checked = false,
            onCheckedChange = {},
        )
        KmActionPreference(
            title = "Title",
            icon = Icons.Filled.Palette,
            onClick = {},
            showDivider = true,
        )
    }
}
