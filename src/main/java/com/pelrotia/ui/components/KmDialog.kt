/*
 * Shows a themed Compose dialog whose layout depends on whether custom content is passed. Without
 * content it hands the title, optional body text and optional buttons to Material 3 AlertDialog.
 * With content it draws its own surface inside BasicAlertDialog: a title, a weighted content
 * column and a trailing button row. Both layouts use the same confirm button colours, and the
 * dismiss button calls the same onDismissRequest as a tap outside or a back press.
 */
package com.pelrotia.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelrotia.ui.theme.KmTheme

/**
 * A button appears only when its text is non-null. Setting onConfirm without confirmText shows no
 * confirm button, and confirmText without onConfirm gives a button whose click does nothing.
 * startPadding applies only to the custom content column; the title and button row keep a fixed
 * 24.dp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KmDialog(
    onDismissRequest: () -> Unit,
    title: String,
    text: String? = null,
    confirmText: String? = null,
    onConfirm: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    isDestructive: Boolean = false,
    dismissText: String? = null,
    dismissEnabled: Boolean = true,
    startPadding: Dp = 24.dp,
    content: (@Composable () -> Unit)? = null,
) {
    // Computed once so both layouts colour the confirm button the same way; when destructive, only
    // the content colour changes to the theme's error colour.
    val confirmColors = if (isDestructive) {
        ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
    } else {
        ButtonDefaults.textButtonColors()
    }

    if (content == null) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            title = { Text(text = title) },
            text = text?.let { { Text(text = it) } },
            confirmButton = {
                if (confirmText != null) {
                    Button(
                        onClick = { onConfirm?.invoke() },
                        enabled = confirmEnabled,
                        colors = confirmColors,
                    ) {
                        Text(text = confirmText)
                    }
                }
            },
            dismissButton = dismissText?.let { dismiss ->
                {
                    Button(
                        onClick = onDismissRequest,
                        enabled = dismissEnabled,
                    ) {
                        Text(text = dismiss)
                    }
                }
            },
            shape = MaterialTheme.shapes.large,
        )
        // Returning here stops the custom layout below from drawing a second dialog.
        return
    }

    // Custom content: the dialog surface and its buttons are laid out here.
    BasicAlertDialog(onDismissRequest = onDismissRequest) {
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(
                    top = 24.dp,
                    bottom = 18.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(horizontal = 24.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(16.dp))
                // With fill = false, short content keeps its natural height, while tall content is
                // limited to the space left after the title and buttons.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(horizontal = startPadding)
                ) {
                    content()
                }
                // With both texts null, the spacer and row are skipped, so the column ends right
                // after the content with only the 18.dp bottom padding.
                if (confirmText != null || dismissText != null) {
                    Spacer(Modifier.height(18.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Dismiss is added before confirm, and the row is packed to the end, so
                        // confirm sits at the far right in left-to-right layouts.
                        if (dismissText != null) {
                            Button(
                                onClick = onDismissRequest,
                                enabled = dismissEnabled,
                            ) {
                                Text(text = dismissText)
                            }
                        }
                        if (confirmText != null) {
                            Button(
                                onClick = { onConfirm?.invoke() },
                                enabled = confirmEnabled,
                                colors = confirmColors,
                            ) {
                                Text(text = confirmText)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both previews pass the same text-only arguments in dark and light themes, so they exercise only
 * the AlertDialog path.
 */
@Preview
@Composable
private fun KmDialogPreviewDark() {
    KmTheme(darkTheme = true) {
        KmDialog(
            onDismissRequest = {},
            title = "Restart Replit",
            text = "Changing the app version requires restarting Replit so the loader can download the new build.",
            confirmText = "Restart",
            dismissText = "Cancel",
        )
    }
}

@Preview
@Composable
private fun KmDialogPreviewLight() {
    KmTheme(darkTheme = false) {
        KmDialog(
            onDismissRequest = {},
            title = "Restart Replit",
            text = "Changing the app version requires restarting Replit so the loader can download the new build.",
            confirmText = "Restart",
            dismissText = "Cancel",
        )
    }
}
