package com.pelrotia.ui.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Open-source components the app ships with, and their licences. */
private val LIBRARIES = listOf(
    "AndroidX (Activity, AppCompat, Core, Lifecycle)" to "Apache License 2.0",
    "Jetpack Compose (UI, Foundation, Material 3, Material Icons)" to "Apache License 2.0",
    "Material Components for Android" to "Apache License 2.0",
    "Kotlin Standard Library" to "Apache License 2.0",
    "kotlinx.coroutines" to "Apache License 2.0",
    "OkHttp" to "Apache License 2.0",
    "libsu" to "Apache License 2.0",
    "EzXHelper" to "Apache License 2.0",
)

/** 开源许可列表。 */
@Composable
fun LicensesScreen(modifier: Modifier = Modifier) {
    LazyColumn(modifier = modifier) {
        items(LIBRARIES) { (name, license) ->
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                Text(license, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        }
    }
}
