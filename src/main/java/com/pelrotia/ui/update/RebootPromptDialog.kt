package com.pelrotia.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrotia.R
import com.pelrotia.ui.components.KmDialog

/**
 * Asks the user to reboot now or later once an update has been installed.
 */
@Composable
fun RebootPromptDialog(onReboot: () -> Unit, onLater: () -> Unit) {
    // Dismissing counts as "later", so a reboot only happens through the primary action.
    KmDialog(
        onDismissRequest = onLater,
        title = stringResource(R.string.update_reboot_title),
        text = stringResource(R.string.update_reboot_body),
        confirmText = stringResource(R.string.action_reboot),
        onConfirm = onReboot,
        dismissText = stringResource(R.string.btn_later),
    )
}
