/*
 * A Compose screen collects a redeem code, sends it to the controller on a coroutine and turns the
 * returned outcome into a dialog. Three remembered states drive it: the code text, a busy flag and
 * the nullable outcome. The button sets busy, runs redeemCode, stores the outcome and then clears
 * busy. Closing any dialog resets the outcome to null, and the success dialog also goes back.
 * Error codes map to string resources through a private helper.
 */
package com.pelrotia.ui.license

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.license.CodeNormalize
import com.pelrotia.license.LicenseController
import com.pelrotia.license.RedeemOutcome
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmScaffold
import kotlinx.coroutines.launch

/**
 * 兑换码兑换页：输入经 CodeNormalize.sanitizeInput 规范化，CodeNormalize.isPlausible 粗判通过后
 * 才可提交；调用 [LicenseController.redeemCode]，再把 RedeemOutcome 以弹窗形式展示。
 */
@Composable
fun CodeRedeemScreen(
    controller: LicenseController,
    activity: Activity,
    onBack: () -> Unit,
) {
    // Every edit passes through sanitizeInput before it is stored, so isPlausible and redeemCode
    // only ever see the normalized text.
    val code = remember { mutableStateOf("") }
    // True from the click until redeemCode returns; while it is set the field and button are
    // disabled and the button shows a spinner.
    val busy = remember { mutableStateOf(false) }
    // Null means no dialog is shown; any non-null value selects exactly one dialog in the when
    // block below.
    val result = remember { mutableStateOf<RedeemOutcome?>(null) }
    // The scope is tied to this composition, so a redeem still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    KmScaffold.Sub(
        title = stringResource(R.string.code_redeem_title),
        onBack = onBack,
    ) { values ->
        Column(
            modifier = Modifier
                .padding(values)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = CodeNormalize.sanitizeInput(it) },
                label = { Text(stringResource(R.string.code_input_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Text,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    // 兑换进行中时忽略重复点击
                    if (busy.value) return@Button
                    busy.value = true
                    scope.launch {
                        // The code is read when the coroutine runs; the field is disabled
                        // meanwhile, so the text cannot change mid-request.
                        result.value = controller.redeemCode(activity, code.value)
                        // Cleared after the outcome is stored, so the button becomes usable again
                        // in the same pass that shows the result dialog.
                        busy.value = false
                    }
                },
                enabled = !busy.value && CodeNormalize.isPlausible(code.value),
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (busy.value) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                    )
                } else {
                    Text(stringResource(R.string.code_redeem_action))
                }
            }
        }
    }

    // 结果弹窗：成功后关闭并返回上一屏；其余结果显示对应失败文案，关闭后清空结果。
    when (val r = result.value) {
        is RedeemOutcome.Success -> {
            // The same lambda serves both dismiss and confirm, so tapping outside the dialog also
            // clears the result and leaves the screen.
            val dismiss = { result.value = null; onBack() }
            KmDialog(
                onDismissRequest = dismiss,
                title = stringResource(R.string.code_redeem_success_title),
                text = stringResource(R.string.code_redeem_success),
                confirmText = stringResource(R.string.btn_ok),
                onConfirm = dismiss,
            )
        }
        // NeedsLogin and NeedsTransfer are matched by equality; each failure dialog only clears
        // the result, so the user stays here and can retry.
        RedeemOutcome.NeedsLogin -> {
            FailDialog(stringResource(R.string.code_needs_login)) { result.value = null }
        }
        RedeemOutcome.NeedsTransfer -> {
            FailDialog(stringResource(R.string.code_needs_transfer)) { result.value = null }
        }
        is RedeemOutcome.Error -> {
            // The server's error string picks the message; for example "code_used" shows
            // code_err_used.
            FailDialog(redeemErrorText(r.code)) { result.value = null }
        }
        null -> Unit
    }
}

/**
 * Shared failure dialog with a fixed title; the one callback handles both the outside tap and the
 * OK button.
 */
@Composable
private fun FailDialog(message: String, onDismiss: () -> Unit) {
    KmDialog(
        onDismissRequest = onDismiss,
        title = stringResource(R.string.code_redeem_fail_title),
        text = message,
        confirmText = stringResource(R.string.btn_ok),
        onConfirm = onDismiss,
    )
}

/**
 * Two codes share a message: "bad_request" and "invalid_code" both give code_err_invalid. Any
 * unlisted code, such as "timeout", falls back to code_err_network.
 */
@Composable
private fun redeemErrorText(code: String): String = stringResource(
    when (code) {
        "bad_request" -> R.string.code_err_invalid
        "bad_google_token" -> R.string.code_err_login
        "rate_limited" -> R.string.code_err_rate_limited
        "invalid_code" -> R.string.code_err_invalid
        "code_used" -> R.string.code_err_used
        "code_expired" -> R.string.code_err_expired
        "refresh_failed" -> R.string.code_err_refresh
        else -> R.string.code_err_network
    },
)
