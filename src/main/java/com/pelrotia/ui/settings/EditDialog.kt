/*
 * Shows a dialog with one text field that starts from initial and is edited locally. Save passes
 * the text on, and Cancel or dismissal goes to onDismiss. Nothing is composed while show is false,
 * so the typed text is dropped on close and each opening starts again from initial. No trimming or
 * checks happen here, so callers parse and validate the text themselves in onSave.
 */
package com.pelrotia.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.pelrotia.R
import com.pelrotia.ui.components.KmDialog

/** One text field; Save hands the text as typed to [onSave], which also closes the dialog. */
@Composable
fun EditDialog(
    show: Boolean,
    label: String,
    initial: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!show) return
    // Keyed on initial, so if the caller's value changes while the dialog is open, the field
    // resets to it and any edits are lost.
    var text by remember(initial) { mutableStateOf(initial) }
    KmDialog(
        onDismissRequest = onDismiss,
        title = label,
        confirmText = stringResource(R.string.btn_save),
        onConfirm = { onSave(text) },
        dismissText = stringResource(R.string.btn_cancel),
        content = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                singleLine = singleLine,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
        },
    )
}
