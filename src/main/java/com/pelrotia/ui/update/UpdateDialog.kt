/*
 * Builds the update prompt's text from the release's latest version name and notes, then shows it
 * in KmDialog; the forced flag adds a note and removes every way to defer.
 */
package com.pelrotia.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrotia.R
import com.pelrotia.config.AppRelease
import com.pelrotia.ui.components.KmDialog

/**
 * The "new version available" prompt. When `forced`, there is no "later" action
 * and dismissing the dialog does nothing.
 */
@Composable
fun UpdateDialog(
    release: AppRelease,
    forced: Boolean,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // A null latest leaves both version and notes empty, so the body is just the formatted
    // message.
    val latest = release.latest
    val version = latest?.versionName.orEmpty()
    val notes = release.latest?.notes.orEmpty()
    val body = buildString {
        append(stringResource(R.string.update_available_msg, version))
        // Blank notes are skipped, so no empty paragraph is added.
        if (notes.isNotBlank()) {
            append("\n\n")
            append(notes)
        }
        if (forced) {
            append("\n\n")
            append(stringResource(R.string.update_forced_note))
        }
    }
    // When forced, onLater is never called, since it is only reached through the guarded dismiss
    // request.
    KmDialog(
        onDismissRequest = { if (!forced) onLater() },
        title = stringResource(R.string.update_available_title),
        text = body,
        confirmText = stringResource(R.string.update_now),
        onConfirm = onUpdate,
        dismissText = if (forced) null else stringResource(R.string.update_later),
    )
}
