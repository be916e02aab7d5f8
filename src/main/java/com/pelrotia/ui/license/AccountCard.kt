/*
 * Builds an account card from a license UI state and optional account info. It shows one of two
 * layouts: a sign-in layout with a button, or a clickable summary with a status line and a
 * chevron. AccountCard uses accountAction() to pick the layout, then calls accountStatusText and
 * accountStatusColor to fill the status line. Those helpers map each LicenseUiState case to a
 * string resource or a theme color. For an active license, the remaining time is worked out from
 * the current clock each time the text is composed.
 */
package com.pelrotia.ui.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrotia.R
import com.pelrotia.license.AccountAction
import com.pelrotia.license.AccountInfo
import com.pelrotia.license.ExpiryNotice
import com.pelrotia.license.accountAction
import com.pelrotia.license.daysUntil
import com.pelrotia.license.yearsUntil
import com.pelrotia.license.LicenseUiState
import com.pelrotia.ui.components.KmCard

/**
 * 账号卡。
 *
 * 无需登录时：头像 + 用户昵称 + 状态行 + 右侧 chevron——整张卡可点（[onCardClick]）。
 * 需要登录时（[accountAction] 为 [AccountAction.SIGN_IN]）：卡内容换成
 *   头像 + 标题（+ [LicenseUiState.WrongDevice] 时的状态行）+ 「登录」/「在此设备登录」按钮
 *   （直接触发 [onSignInClick]）；此时卡不可点击。
 *
 * 状态色：过期/即将到期=错误色(error)，永久=主色(primary)，其余=onSurface。
 */
@Composable
fun AccountCard(
    state: LicenseUiState,
    info: AccountInfo?,
    onSignInClick: () -> Unit,
    onCardClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This one flag decides both the layout branch and the card's click callback. When sign-in is
    // needed, KmCard gets null instead of onCardClick, so the button is the card's only action.
    val needsSignIn = state.accountAction() == AccountAction.SIGN_IN
    KmCard(
        modifier = modifier.fillMaxWidth(),
        onClick = if (needsSignIn) null else onCardClick,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            if (needsSignIn) {
                // Account info is used only for WrongDevice. In any other sign-in state, the
                // avatar gets null and the signed-out label shows, even if info is non-null.
                val wrongDevice = state is LicenseUiState.WrongDevice
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AccountAvatar(if (wrongDevice) info else null, size = 40.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // For WrongDevice the title falls back from displayName to email to the
                        // generic account label. Any other sign-in state always shows the
                        // signed-out text.
                        Text(
                            if (wrongDevice) info?.displayName ?: info?.email ?: stringResource(R.string.account_label)
                            else stringResource(R.string.account_signed_out),
                            fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                        if (wrongDevice) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                accountStatusText(state), color = accountStatusColor(state), fontSize = 13.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The label re-checks the same condition as wrongDevice. WrongDevice gets the
                // transfer-here text, and every other sign-in state gets the plain login text.
                Button(onClick = onSignInClick, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        stringResource(
                            if (state is LicenseUiState.WrongDevice) R.string.login_transfer_here
                            else R.string.account_login,
                        ),
                    )
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AccountAvatar(info, size = 44.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The name falls back from displayName to email to the generic label, so a
                        // null info still gives a title.
                        Text(
                            info?.displayName ?: info?.email ?: stringResource(R.string.account_label),
                            fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(accountStatusText(state), color = accountStatusColor(state), fontSize = 13.sp)
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** 状态行颜色；未单独列出的状态用 onSurface 兜底。 */
@Composable
fun accountStatusColor(state: LicenseUiState): Color = when {
    // The when has no subject, so the first true branch wins. An Active state whose notice is not
    // Urgent falls through to onSurface.
    state is LicenseUiState.Expired -> MaterialTheme.colorScheme.error
    state is LicenseUiState.Active && state.notice == ExpiryNotice.Urgent -> MaterialTheme.colorScheme.error
    state is LicenseUiState.Lifetime -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurface
}

/** 状态行文案。 */
@Composable
fun accountStatusText(state: LicenseUiState): String = when (state) {
    is LicenseUiState.SignedOut -> stringResource(R.string.account_signed_out)
    // WrongDevice, Lifetime and Expired are matched by equality, while SignedOut and Active are
    // matched by type. The when has no else branch, so every LicenseUiState case must appear here
    // for it to compile.
    LicenseUiState.WrongDevice -> stringResource(R.string.login_device_conflict)
    is LicenseUiState.Active -> {
        // The current time is read on every call, so the count only updates when this is composed
        // again.
        val days = daysUntil(System.currentTimeMillis(), state.entitlementExp)
        val years = yearsUntil(days)
        // The count goes in twice: once to pick the plural form and once as the format argument.
        // For example, if days is 20 and yearsUntil gives 0, the days plural is shown with 20.
        if (years >= 1) {
            // 剩余满 1 年时改显示年数
            pluralStringResource(R.plurals.account_status_active_years, years, years)
        } else {
            pluralStringResource(R.plurals.account_status_active, days, days)
        }
    }
    LicenseUiState.Lifetime -> stringResource(R.string.account_status_lifetime)
    LicenseUiState.Expired -> stringResource(R.string.account_status_expired)
}
