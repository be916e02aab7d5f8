/*
 * Builds the Android Auto detail screen from a CheckCard. It reads the installed Android Auto
 * version and the install target from CompatMatrix, picks a headline and tone from the card status
 * and certificate state, and passes action buttons and comparison rows to DetailScaffold. An OK
 * status gets no action. WARNING gets an upgrade or downgrade button chosen by compareVersions.
 * Any other status gets an install button and possibly a Play button. CompareRow lays out each
 * labelled value.
 */
package com.pelrotia.ui.home

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrotia.R
import com.pelrotia.config.CompatMatrix
import com.pelrotia.deploy.AaCertState
import com.pelrotia.deploy.AaInfo
import com.pelrotia.ui.theme.KmTheme

/**
 * Android Auto detail: a status headline, the align/install action and a read-only "yours vs adapted to"
 * comparison. The adapted-to value lists the supported majors from [CompatMatrix.SUPPORTED_AA_DESC].
 *
 * @param deployAfterReboot when true, the primary align/install button calls [onLocalRepairCompleted] instead.
 */
@Composable
fun AndroidAutoDetail(card: CheckCard, model: HomeViewModel, deployAfterReboot: Boolean, onLocalRepairCompleted: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on card, so the installed version is re-read only when the card changes; null means
    // nothing was found and is shown as the absent string.
    val yourAa = remember(card) { AaInfo.androidAutoVersion(ctx) }
    val adaptedMajors = CompatMatrix.SUPPORTED_AA_DESC.joinToString(" / ") { it.major }
    val absent = stringResource(R.string.detail_aa_value_absent)

    // A null target suppresses the primary button in both the WARNING and install branches.
    val install = remember(card) { CompatMatrix.installTargetMajor() }

    val tone = statusTone(card.status)
    // A missing aaCert gives null, which is not EXPIRED, so the overlay stays off.
    val expiredOverlay = card.aaCert?.state == AaCertState.EXPIRED
    val statusHeadline = stringResource(
        when {
            // The expired certificate is checked first, so even an OK card shows the expired
            // headline.
            expiredOverlay -> R.string.detail_aa_status_cert_expired
            card.status == CheckStatus.OK -> R.string.detail_aa_status_ok
            card.status == CheckStatus.WARNING -> R.string.detail_aa_status_warn
            else -> R.string.detail_aa_status_absent
        },
    )

    DetailScaffold(
        tone = tone,
        statusHeadline = statusHeadline,
        actions = {
            // Routes the primary action to onLocalRepairCompleted while a deploy waits for a reboot.
            fun rootAction(fix: () -> Unit): () -> Unit = { if (deployAfterReboot) onLocalRepairCompleted() else fix() }

            when (card.status) {
                CheckStatus.OK -> Unit // nothing to reconcile
                CheckStatus.WARNING -> {
                    if (install != null) {
                        // Upgrade is chosen only when the installed version sorts lower: for
                        // example 12.9 against 13 gives -1. An equal, higher or unknown installed
                        // version gets the downgrade label.
                        val actionLabel = stringResource(
                            if (yourAa != null && compareVersions(yourAa, install) < 0) R.string.detail_aa_upgrade_btn else R.string.detail_aa_downgrade_btn,
                            install,
                        )
                        DetailPrimaryButton(actionLabel, rootAction { model.alignAndroidAuto() })
                    }
                }
                else -> {
                    if (install != null) {
                        DetailPrimaryButton(stringResource(R.string.detail_aa_install_btn, install), rootAction { model.installAndroidAuto() })
                    }

                    // This button skips rootAction, so deployAfterReboot never redirects it.
                    if (Installers.hasPlay(ctx)) {
                        DetailSecondaryButton(stringResource(R.string.detail_aa_play_btn), { Installers.openPlay(ctx, "com.google.android.projection.gearhead") })
                    }
                }
            }
        },
        sections = {
            DetailSectionCard(R.string.detail_aa_adapted_title) {
                // The user's value takes the status tone's colour and icon, while the adapted row
                // below is always shown in the OK colour with a check.
                CompareRow(R.string.detail_aa_yours_label, yourAa ?: absent, valueColor = themeColor(tone), valueIcon = icon(tone))
                CompareRow(R.string.detail_aa_adapted_label, adaptedMajors, valueColor = KmTheme.status.ok, valueIcon = Icons.Rounded.Check)
                if (expiredOverlay) {
                    val expired = card.aaCert?.notAfter
                    // A null notAfter leaves the date in the message empty.
                    val expiredDate = expired?.let { DateFormat.getMediumDateFormat(ctx).format(it) } ?: ""
                    Text(
                        text = stringResource(R.string.detail_aa_cert_expired_why, expiredDate),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.detail_aa_why),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The maintained line appears only when LAST_VERIFIED is set, and never
                    // alongside the expired-certificate text.
                    CompatMatrix.LAST_VERIFIED?.let { lastVerified ->
                        Text(
                            text = stringResource(R.string.detail_aa_maintained, lastVerified),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun CompareRow(label: Int, value: String, valueColor: Color, valueIcon: ImageVector) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 72dp label width lines up the values of both rows.
        Text(stringResource(label), modifier = Modifier.width(72.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Icon(valueIcon, contentDescription = null, modifier = Modifier.size(16.dp), tint = valueColor)
        Spacer(Modifier.width(6.dp))
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Splits each string on runs of non-digits and compares the numbers part by part, padding the
 * shorter list with zeros. For example, 13.1 against 13.1.0 gives 0, and 12.9 against 13 returns
 * 12 minus 13, which is -1. A part too large for Int becomes 0, and a string without digits
 * compares as all zeros.
 */
private fun compareVersions(a: String, b: String): Int {
    val pa = a.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
    val pb = b.split(Regex("[^0-9]+")).filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
    val n = maxOf(pa.size, pb.size)
    for (i in 0 until n) {
        val ai = pa.getOrElse(i) { 0 }
        val bi = pb.getOrElse(i) { 0 }
        // Returns the difference at the first unequal part, so callers rely only on its sign.
        if (ai != bi) return ai - bi
    }
    return 0
}
