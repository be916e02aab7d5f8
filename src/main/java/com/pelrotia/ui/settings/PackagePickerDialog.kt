/*
 * Lets the user pick an installed app from a searchable list. The package manager is queried off
 * the main thread, and each package becomes a label and package pair shown as a selectable row.
 * PackagePickerDialog holds three pieces of state: the catalog (loading, ready or failed), a retry
 * counter and the search query. The load effect is keyed on launchableOnly and the counter, so a
 * retry or a mode change reloads, while typing only filters the loaded list. appDisplayLabel
 * resolves the labels here and in the settings tab.
 */
package com.pelrotia.ui.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.coreapi.KmLog
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmSelectionRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's label, or the package name itself when it is not installed. */
fun appDisplayLabel(ctx: Context, pkg: String): String = try {
    val pm = ctx.packageManager
    // getApplicationInfo throws NameNotFoundException for a package it cannot find, and the catch
    // turns that into the package name, so a removed app still stored in a setting shows as its
    // raw package.
    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
} catch (_: PackageManager.NameNotFoundException) {
    pkg
}

/** Small primary-coloured heading above a group of rows. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
    )
}

/** Installed apps (with a launcher entry when [launchableOnly]) sorted by label, this app left out. */
private fun loadApps(ctx: Context, launchableOnly: Boolean): List<LaunchableApp> {
    val pm = ctx.packageManager
    // The launcher query returns one entry per launcher activity, so a package with several
    // launcher activities appears more than once in this list.
    val packages = if (launchableOnly) {
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }
    } else {
        pm.getInstalledApplications(0).map { it.packageName }
    }
    // The picker keys its rows by package, and a LazyColumn rejects duplicate keys, so distinct is
    // needed here. Labels are lowercased only for sorting, so "apple" comes before "Banana"
    // regardless of case.
    return packages.distinct()
        .filter { it != ctx.packageName }
        .map { LaunchableApp(it, appDisplayLabel(ctx, it)) }
        .sortedBy { it.label.lowercase() }
}

/**
 * Picks an app. A non-blank [defaultLabel] adds a default entry at the top that selects null
 * (back to the setting's default); [selected] marks the current package.
 */
@Composable
fun PackagePickerDialog(
    show: Boolean,
    title: String,
    launchableOnly: Boolean,
    defaultLabel: String,
    selected: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The early return takes all remembered state below out of composition, so each opening
    // reloads the list and starts with an empty query.
    if (!show) return
    val ctx = LocalContext.current
    var catalog by remember { mutableStateOf<AppCatalogState>(AppCatalogState.Loading) }
    var attempt by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    // Reruns when launchableOnly changes or Retry bumps attempt. Loading is set first so that a
    // retry shows the loading text instead of the old failure.
    LaunchedEffect(launchableOnly, attempt) {
        catalog = AppCatalogState.Loading
        // Any exception from the load is logged and turned into Failed instead of escaping the
        // effect.
        catalog = withContext(Dispatchers.IO) {
            runCatching { AppCatalogState.Ready(loadApps(ctx, launchableOnly)) }
                .onFailure { KmLog.w("KM_Settings", "app list failed", it) }
                .getOrDefault(AppCatalogState.Failed)
        }
    }
    KmDialog(
        onDismissRequest = onDismiss,
        title = title,
        dismissText = stringResource(R.string.btn_cancel),
        content = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { PackagePickerSingletons.searchPlaceholderText() },
                    leadingIcon = { PackagePickerSingletons.searchIcon() },
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton(onClick = { query = "" }) { PackagePickerSingletons.clearSearchIcon() } }
                    },
                )
                when (val state = catalog) {
                    AppCatalogState.Loading -> Text(
                        stringResource(R.string.set_pkg_loading),
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                    AppCatalogState.Failed -> Column {
                        Text(stringResource(R.string.set_pkg_load_failed), modifier = Modifier.padding(vertical = 16.dp))
                        // Bumping attempt changes a key of the load effect, which cancels it and
                        // runs the load again.
                        TextButton(onClick = { attempt++ }) { with(PackagePickerSingletons) { retryButtonText() } }
                    }
                    is AppCatalogState.Ready -> {
                        // Filtering runs against the loaded list on every recomposition, without
                        // reloading. A query of only spaces trims to empty and shows everything.
                        // For example, "cam" matches a label "Camera" or any package containing
                        // "cam", ignoring case.
                        val q = query.trim()
                        val apps = state.apps.filter {
                            q.isEmpty() || it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true)
                        }
                        LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                            // The default entry appears only when a default label is given and no
                            // search is active. It is marked when selected is null.
                            if (defaultLabel.isNotBlank() && q.isEmpty()) {
                                item { with(PackagePickerSingletons) { defaultSectionLabel() } }
                                item {
                                    KmSelectionRow(label = defaultLabel, selected = selected == null) { onSelect(null) }
                                }
                            }
                            item { with(PackagePickerSingletons) { appsSectionLabel() } }
                            items(apps, key = { it.pkg }) { app ->
                                KmSelectionRow(
                                    label = app.label,
                                    description = app.pkg,
                                    selected = app.pkg == selected,
                                ) { onSelect(app.pkg) }
                            }
                            // Shown under the apps heading when the filter, or an empty catalog,
                            // leaves no rows.
                            if (apps.isEmpty()) item { with(PackagePickerSingletons) { noResultsText() } }
                        }
                    }
                }
            }
        },
    )
}
