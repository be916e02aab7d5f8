package com.pelrotia.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pelrotia.ui.theme.KmTheme

/**
 * The app's card: full width, large rounded corners, no elevation. Clickable only when [onClick]
 * is set.
 */
@Composable
fun KmCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainer,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = CardDefaults.cardColors(containerColor = containerColor)
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, colors = colors, content = content)
    } else {
        Card(modifier = modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, colors = colors, content = content)
    }
}

@Composable
private fun KmCardPreviewLight() = KmTheme(darkTheme = false, ComposableSingletons.KmCardKt.firstCardPreview)

@Composable
private fun KmCardPreviewDark() = KmTheme(darkTheme = true, ComposableSingletons.KmCardKt.secondCardPreview)
