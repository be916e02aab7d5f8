/*
 * Shows one operation's progress and result in a modal dialog built on KmDialog. The caller passes
 * an OpState snapshot: its running, ok and rebootOnSuccess flags pick the buttons and the status
 * icon, and its progress lines fill a scrolling text area. Dismiss requests are ignored while the
 * operation runs, so the dialog can only close after it ends.
 */
package com.pelrotia.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrotia.R
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.theme.KmTheme

/**
 * 当前操作的进度 / 结果弹窗：运行中转圈 + 进度日志，
 * 结束时显示成败标志；成功 & 需重启的操作提供「重启」与「稍后」。
 */
@Composable
internal fun OpDialog(
    state: HomeViewModel.OpState,
    onReboot: () -> Unit,
    onClose: () -> Unit,
) {
    // Reboot is offered only when the operation succeeded and its state asks for a reboot on
    // success; this one flag picks both the confirm label and its handler.
    val rebootAvailable = state.ok && state.rebootOnSuccess
    KmDialog(
        // 运行中禁止点空白/返回键关闭
        onDismissRequest = { if (!state.running) onClose() },
        title = state.title,
        confirmText = when {
            // The running case is checked first, so it wins over rebootAvailable; while running,
            // the confirm text is null.
            state.running -> null
            rebootAvailable -> stringResource(R.string.action_reboot)
            else -> stringResource(R.string.btn_close)
        },
        onConfirm = if (rebootAvailable) onReboot else onClose,
        dismissText = if (!state.running && rebootAvailable) stringResource(R.string.btn_later) else null,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when {
                // Running is tested before ok, so the spinner shows whatever ok holds; a finished
                // state that is not ok gets the error icon.
                state.running -> CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 3.dp,
                )
                state.ok -> Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = KmTheme.status.ok,
                )
                else -> Icon(
                    Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = KmTheme.status.blocked,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Progress entries are joined one per line, an empty list falls back to the preparing
            // text, and the text scrolls once it passes 240dp.
            Text(
                text = state.progress.joinToString("\n")
                    .ifEmpty { stringResource(R.string.op_preparing) },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
            )
        }
    }
}
