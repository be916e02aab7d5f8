package com.pelrotia.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import com.pelrotia.ui.theme.KmTheme

/**
 * Page frames: [Root] for the tab shell (top bar + bottom navigation), [Sub] for a pushed page
 * with a back arrow.
 */
object KmScaffold {
    @Composable
    fun Root(
        topBar: @Composable () -> Unit,
        bottomBar: @Composable () -> Unit,
        content: @Composable (PaddingValues) -> Unit,
    ) {
        Scaffold(topBar = topBar, bottomBar = bottomBar, content = content)
    }

    @Composable
    fun Sub(
        title: String,
        onBack: () -> Unit,
        actions: @Composable RowScope.() -> Unit = ComposableSingletons.KmScaffoldKt.emptyActions,
        content: @Composable (PaddingValues) -> Unit,
    ) {
        Scaffold(
            topBar = { KmTopAppBar(title, onBack = onBack, actions = actions) },
            content = content,
        )
    }
}

@Composable
private fun KmScaffoldPreviewLight() = KmTheme(darkTheme = false, ComposableSingletons.KmScaffoldKt.firstSettingsPreview)

@Composable
private fun KmScaffoldPreviewDark() = KmTheme(darkTheme = true, ComposableSingletons.KmScaffoldKt.secondSettingsPreview)
