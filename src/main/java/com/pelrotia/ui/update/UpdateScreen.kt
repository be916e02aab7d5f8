package com.pelrotia.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrotia.BuildConfig
import com.pelrotia.R
import com.pelrotia.config.ReleaseNote
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.components.KmScaffold
import com.pelrotia.ui.home.HomeViewModel
import com.pelrotia.update.UpdateDecision

/**
 * 更新详情页：当前版本与可用更新（立即更新、阶段、进度、错误），下方为版本履历（新→旧）。
 * 右上角刷新重新在线检查。
 */
@Composable
fun UpdateScreen(vm: HomeViewModel, onSystemBack: () -> Unit) {
    val decision by vm.update.collectAsStateWithLifecycle()
    val stage by vm.updateStage.collectAsStateWithLifecycle()
    val progress by vm.updateProgress.collectAsStateWithLifecycle()
    val error by vm.updateError.collectAsStateWithLifecycle()
    val releases by vm.releases.collectAsStateWithLifecycle()
    val checking by vm.checking.collectAsStateWithLifecycle()
    val available = decision as? UpdateDecision.Available

    KmScaffold.Sub(
        title = stringResource(R.string.app_set_refresh_config),
        onBack = onSystemBack,
        actions = {
            IconButton(onClick = { vm.checkUpdates() }, enabled = !checking && stage == null) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.app_set_refresh_config))
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            KmCard {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        stringResource(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (available != null) {
                            stringResource(R.string.update_available_msg, available.release.latest?.versionName.orEmpty())
                        } else {
                            stringResource(R.string.update_entry_sum_none)
                        },
                        color = if (available != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (available?.mandatoryUpdate == true) {
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.update_forced_note), color = MaterialTheme.colorScheme.error)
                    }
                    // 执行中：阶段文案 + 进度（无进度值时为不定进度条）
                    stage?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(it), style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(6.dp))
                        val p = progress
                        if (p != null) {
                            LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                    error?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(it), color = MaterialTheme.colorScheme.error)
                    }
                    if (available != null && stage == null) {
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { vm.startUpdate() }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.update_now))
                        }
                    }
                    if (checking) {
                        Spacer(Modifier.height(12.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            if (releases.isEmpty()) {
                Text(
                    stringResource(R.string.update_no_history),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
            releases.forEach { ReleaseCard(it) }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun ReleaseCard(note: ReleaseNote) {
    // 已安装的版本与比它新的版本各带一个标记
    val badge = when {
        note.versionCode == BuildConfig.VERSION_CODE -> R.string.update_badge_installed
        note.versionCode > BuildConfig.VERSION_CODE -> R.string.update_badge_available
        else -> null
    }
    KmCard {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    note.versionName,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                badge?.let {
                    Spacer(Modifier.width(8.dp))
                    Surface(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = MaterialTheme.shapes.small,
                    ) {
                        Text(
                            stringResource(it),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            val notes = note.notes.orEmpty()
            if (notes.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(notes, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
