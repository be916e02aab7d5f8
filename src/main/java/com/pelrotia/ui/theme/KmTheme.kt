package com.pelrotia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.pelrotia.ui.home.CheckStatus

/**
 * Status colours shared by the health-check cards, the hero and the banners.
 */
@Immutable
data class KmStatusColors(
    val ok: Color,
    val action: Color,
    val warning: Color,
    val blocked: Color,
    val checking: Color,
)

/** Colour of one health-check status. */
fun KmStatusColors.of(status: CheckStatus): Color = when (status) {
    CheckStatus.OK -> ok
    CheckStatus.ACTION -> action
    CheckStatus.WARNING -> warning
    CheckStatus.BLOCKED -> blocked
    CheckStatus.CHECKING -> checking
}

private val LightStatus = KmStatusColors(
    ok = Color(0xFF2E7D32),
    action = Color(0xFF1565C0),
    warning = Color(0xFFE65100),
    blocked = Color(0xFFC62828),
    checking = Color(0xFF757575),
)

private val DarkStatus = KmStatusColors(
    ok = Color(0xFF81C784),
    action = Color(0xFF64B5F6),
    warning = Color(0xFFFFB74D),
    blocked = Color(0xFFE57373),
    checking = Color(0xFF9E9E9E),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E5FA8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD5E3FF),
    onPrimaryContainer = Color(0xFF001C3B),
    secondary = Color(0xFF545F71),
    tertiary = Color(0xFF6D5677),
    background = Color(0xFFF7F9FC),
    surface = Color(0xFFF7F9FC),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFA7C8FF),
    onPrimary = Color(0xFF003060),
    primaryContainer = Color(0xFF004787),
    onPrimaryContainer = Color(0xFFD5E3FF),
    secondary = Color(0xFFBCC7DC),
    tertiary = Color(0xFFD9BDE3),
    background = Color(0xFF111318),
    surface = Color(0xFF111318),
)

private val LocalKmStatusColors = staticCompositionLocalOf { LightStatus }

/** The app's Material 3 theme, light or dark, with the [KmTheme.status] palette. */
@Composable
fun KmTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalKmStatusColors provides if (darkTheme) DarkStatus else LightStatus) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content,
        )
    }
}

object KmTheme {
    /** Status palette of the current theme. */
    val status: KmStatusColors
        @Composable
        @ReadOnlyComposable
        get() = LocalKmStatusColors.current
}
