/*
 * Shows an account detail screen: a header with avatar, name and optional email, then a group of
 * rows for subscription and code, and a separate sign-out action. The only local state is a flag
 * that controls the sign-out confirmation dialog. All navigation and the sign-out itself go
 * through the caller's callbacks. Confirming the dialog clears the flag, then calls onSignOut,
 * then onBack.
 */
package com.pelrotia.ui.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrotia.R
import com.pelrotia.license.AccountInfo
import com.pelrotia.license.ExpiryNotice
import com.pelrotia.license.LicenseUiState
import com.pelrotia.ui.components.KmActionPreference
import com.pelrotia.ui.components.KmArrowPreference
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmPreferenceGroup
import com.pelrotia.ui.components.KmScaffold

/** 账号详情。 */
@Composable
fun AccountDetailScreen(
    info: AccountInfo?,
    state: LicenseUiState,
    onSubscriptionClick: () -> Unit,
    onCodeClick: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    // remember keeps the flag across recompositions, so the dialog stays open while the screen
    // redraws; the flag starts false each time the screen enters composition.
    var showSignOutDialog by remember { mutableStateOf(false) }
    // True when the license is Expired, or when it is Active with any ExpiryNotice other than
    // None; every other state gives false. The smart cast after the Active check is what allows
    // state.notice to be read.
    val hasNotice = state is LicenseUiState.Expired ||
        (state is LicenseUiState.Active && state.notice != ExpiryNotice.None)

    // The scaffold's padding is applied first in the modifier chain, so the scrolling column sits
    // inside the area the scaffold reserves.
    KmScaffold.Sub(title = stringResource(R.string.account_label), onBack = onBack) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))
            AccountAvatar(info, size = 72.dp)
            Spacer(Modifier.height(12.dp))
            // Falls back to the generic account label when info or its displayName is null.
            Text(
                info?.displayName ?: stringResource(R.string.account_label),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The email spacer and text appear only when both info and email are non-null, so the
            // header has no gap when there is no email.
            info?.email?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            Spacer(Modifier.height(24.dp))

            KmPreferenceGroup(Modifier.fillMaxWidth()) {
                // The renew label is passed as value only when hasNotice is true; otherwise value
                // is null.
                KmArrowPreference(
                    title = stringResource(R.string.account_subscription),
                    summary = accountStatusText(state),
                    value = if (hasNotice) stringResource(R.string.account_renew) else null,
                    icon = Icons.Filled.CardMembership,
                    onClick = onSubscriptionClick,
                )
                // Last row of its group, so it sets showDivider to false.
                KmArrowPreference(
                    icon = Icons.Filled.Redeem,
                    title = stringResource(R.string.code_label),
                    summary = stringResource(R.string.code_label_summary),
                    showDivider = false,
                    onClick = onCodeClick,
                )
            }

            KmPreferenceGroup(Modifier.fillMaxWidth()) {
                // Tapping only raises the confirmation flag; sign-out happens only when the dialog
                // is confirmed.
                KmActionPreference(
                    title = stringResource(R.string.account_sign_out),
                    color = MaterialTheme.colorScheme.error,
                    icon = Icons.AutoMirrored.Filled.Logout,
                    onClick = { showSignOutDialog = true },
                )
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    if (showSignOutDialog) {
        // Dismissing only clears the flag. On confirm, onSignOut runs before onBack, so sign-out
        // is requested before the screen is left.
        KmDialog(
            onDismissRequest = { showSignOutDialog = false },
            title = stringResource(R.string.account_sign_out_confirm_title),
            text = stringResource(R.string.account_sign_out_confirm_msg),
            onConfirm = {
                showSignOutDialog = false
                onSignOut()
                onBack()
            },
            confirmText = stringResource(R.string.account_sign_out),
            dismissText = stringResource(R.string.btn_cancel),
        )
    }
}
