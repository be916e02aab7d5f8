package com.pelrotia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.pelrotia.ui.theme.KmTheme

/** Top bar with a title, a back arrow when [onBack] is set, and optional actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KmTopAppBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletons.KmTopAppBarKt.emptyActions,
) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack, content = ComposableSingletons.KmTopAppBarKt.backIcon)
            }
        },
        actions = actions,
    )
}

@Composable
private fun KmTopAppBarPreviewLight() = KmTheme(darkTheme = false, ComposableSingletons.KmTopAppBarKt.firstTopAppBarPreview)

@Composable
private fun KmTopAppBarPreviewDark() = KmTheme(darkTheme = true, ComposableSingletons.KmTopAppBarKt.secondTopAppBarPreview)
