package com.pelrotia.ui.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrotia.BuildConfig
import com.pelrotia.R
import com.pelrotia.ui.components.KmAppLogo
import com.pelrotia.ui.components.KmArrowPreference
import com.pelrotia.ui.components.KmPreferenceGroup

/** 关于页：图标、名称、版本、简介，以及开源许可入口。 */
@Composable
fun AboutScreen(
    modifier: Modifier = Modifier,
    onOpenLicenses: () -> Unit,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        KmAppLogo(size = 72.dp)
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.about_tagline),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(0.85f),
        )
        Spacer(Modifier.height(24.dp))
        KmPreferenceGroup(Modifier.fillMaxWidth()) {
            KmArrowPreference(
                title = stringResource(R.string.about_row_licenses),
                icon = Icons.Filled.Description,
                showDivider = false,
                onClick = onOpenLicenses,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.about_family),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }
}
