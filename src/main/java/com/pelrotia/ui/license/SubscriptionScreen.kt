/*
 * Builds the subscription page from the account info and the license state. subscriptionPlans
 * decides which plan cards to show and whether the annual one can be pressed, and the page maps
 * that result onto PlanCard calls, each reporting only a plan id through onAction. While
 * confirming is true, a progress card is shown and every plan button is disabled. The redeem-code
 * button and the back action are passed straight to the caller.
 */
package com.pelrotia.ui.license

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.license.AccountInfo
import com.pelrotia.license.FiveYearCardMode
import com.pelrotia.license.LicenseUiState
import com.pelrotia.license.subscriptionPlans
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.components.KmScaffold

/**
 * 订阅页：状态行、价值说明、方案卡（年付 / 五年）、付款确认中提示、兑换码入口。
 * 点方案卡的按钮只回调 [onAction]（planId = "annual" / "five_year"），结账由调用方发起。
 */
@Composable
fun SubscriptionScreen(
    info: AccountInfo?,
    ui: LicenseUiState,
    confirming: Boolean,
    onAction: (String) -> Unit,
    onRedeemCode: () -> Unit,
    onSystemBack: () -> Unit,
) {
    val singletons = ComposableSingletonsSubscriptionScreen.INSTANCE
    // With no account, both arguments are null and subscriptionPlans alone decides the defaults.
    val plans = subscriptionPlans(info?.entitlementStatus, info?.plan)

    KmScaffold.Sub(title = stringResource(R.string.account_subscription), onBack = onSystemBack) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Status text and colour both come from the same LicenseUiState, so they always
            // describe the same state.
            Text(
                accountStatusText(ui),
                color = accountStatusColor(ui),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            KmCard { singletons.renderValueSummary() }
            // 付款后等待服务器确认
            if (confirming) KmCard { singletons.renderConfirmingProgress() }
            // A lifetime owner gets this badge in place of a five-year card; the LIFETIME_OWNED
            // branch below draws nothing.
            if (plans.fiveYear == FiveYearCardMode.LIFETIME_OWNED) KmCard { singletons.renderLifetimeBadge() }

            if (plans.showAnnual) {
                PlanCard(
                    titleRes = R.string.subscription_plan_annual_title,
                    descRes = R.string.subscription_plan_annual_desc,
                    actionRes = if (info?.plan == "annual" && ui is LicenseUiState.Active) {
                        R.string.subscription_current_plan
                    } else {
                        R.string.subscription_view_price
                    },
                    enabled = plans.annualEnabled && !confirming,
                ) { onAction("annual") }
            }
            // Covers all four five-year modes; BUY and UPGRADE share one card and differ only in
            // the button text.
            when (plans.fiveYear) {
                FiveYearCardMode.BUY, FiveYearCardMode.UPGRADE -> PlanCard(
                    titleRes = R.string.subscription_plan_five_year_title,
                    descRes = R.string.subscription_plan_five_year_desc,
                    actionRes = if (plans.fiveYear == FiveYearCardMode.UPGRADE) {
                        R.string.subscription_upgrade_five_year
                    } else {
                        R.string.subscription_view_price
                    },
                    enabled = !confirming,
                ) { onAction("five_year") }
                // The owned five-year plan is shown with its button disabled and an empty click
                // handler.
                FiveYearCardMode.CURRENT -> PlanCard(
                    titleRes = R.string.subscription_plan_five_year_title,
                    descRes = R.string.subscription_plan_five_year_desc,
                    actionRes = R.string.subscription_current_plan,
                    enabled = false,
                ) {}
                FiveYearCardMode.LIFETIME_OWNED -> Unit
            }

            // Always shown, also while confirming, since it does not depend on the plan state.
            TextButton(
                onClick = onRedeemCode,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                with(singletons) { renderCodeEntryLabel() }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * One plan card: bold title, muted description, then a full-width button whose label, enabled
 * state and click come from the caller.
 */
@Composable
private fun PlanCard(
    @StringRes titleRes: Int,
    @StringRes descRes: Int,
    @StringRes actionRes: Int,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    KmCard {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(titleRes),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(descRes),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(actionRes))
            }
        }
    }
}
