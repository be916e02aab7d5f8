package com.pelrotia.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrotia.R
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.feedback.ReporterEmailField
import com.pelrotia.ui.feedback.ReporterEmailInputState
import com.pelrotia.ui.feedback.rememberReporterEmailInput

/**
 * Dialog shown after a crash: asks for a reporter email and sends the report.
 * It can't be dismissed or confirmed again while sending.
 */
@Composable
fun CrashReportDialog(
    sending: Boolean,
    accountEmail: String,
    onSend: (email: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Email state seeded with the account email; a blank or valid email (no error) enables the
    // confirm button.
    val emailState = rememberReporterEmailInput(accountEmail)

    // While sending, the label switches to submitting, both buttons disable, and dismiss requests
    // are ignored, including ones not from the button. The remembered lambdas are rebuilt only
    // when their keys change. Confirm reads the email value at click time.
    KmDialog(
        onDismissRequest = remember(sending, onDismiss) { { if (!sending) onDismiss() } },
        title = stringResource(R.string.crash_title),
        confirmText = stringResource(if (sending) R.string.feedback_submitting else R.string.crash_send),
        onConfirm = remember(onSend, emailState) { { onSend(emailState.value) } },
        confirmEnabled = !emailState.isError && !sending,
        dismissText = stringResource(R.string.crash_dismiss),
        dismissEnabled = !sending,
    ) {
        // Body text sits above the email field, centered and spaced 12dp apart.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.crash_body))
            ReporterEmailField(emailState)
        }
    }
}
