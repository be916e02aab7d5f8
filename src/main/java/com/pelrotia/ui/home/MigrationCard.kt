/*
 * Shows a home-screen card for the rename migration, fed by the shared progress flow from
 * MigrationRunner. The top-level composable keeps the runner stepping and reports finished runs to
 * its caller. It then decides whether a card is shown at all. MigrationCardContent picks the
 * title, body and button from the current state and the failed flag. The two private helpers hand
 * the button clicks back to the runner or to the peer app.
 */
package com.pelrotia.ui.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrotia.R
import com.pelrotia.config.KmProduct
import com.pelrotia.migrate.MigrationRunner
import com.pelrotia.migrate.RenameMigration
import com.pelrotia.ui.components.KmCard
import com.pelrotia.ui.theme.TabLayout

/**
 * Home-screen card for the rename migration driven by [MigrationRunner].
 *
 * The runner is kicked on first composition and again on every resume. The card
 * stays hidden while a migration stage is in progress; otherwise it is shown only
 * when the last step failed, or when the state is
 * [RenameMigration.State.MovedToAuto] and no relay has happened yet.
 */
@Composable
fun MigrationCard(onStepFinished: () -> Unit) {
    val context = LocalContext.current
    // Every new Progress value emitted by the runner recomposes the card, so its visibility and
    // text always follow the latest emission.
    val progress by MigrationRunner.progress.collectAsState()

    // Step the chain on first composition and again whenever the user returns to the app.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is disposed and the new
    // one is registered, and kick runs once more for it.
    DisposableEffect(lifecycleOwner) {
        MigrationRunner.kick(context)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                MigrationRunner.kick(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here stops resume events from kicking the runner after the card
        // has left composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Notify the caller after each completed run.
    LaunchedEffect(progress.runs) {
        // The effect restarts only when runs changes, and the zero check skips the first
        // composition. For example, runs going from 0 to 1 calls onStepFinished once, and later
        // recompositions with runs still at 1 do not call it again.
        if (progress.runs > 0) onStepFinished()
    }

    val state = progress.state
    // Nothing is shown while a stage is still running.
    if (progress.stage != null) return
    // For example, failed=false with state MovedToAuto and relayed=false shows the card. Setting
    // relayed to true hides it, while failed=true shows the card whatever the state is.
    val visible = progress.failed ||
        (state == RenameMigration.State.MovedToAuto && !progress.relayed)
    if (!visible) return

    KmCard(
        modifier = Modifier.padding(vertical = TabLayout.CardInsetV),
    ) {
        MigrationCardContent(
            context = context,
            state = state,
            progress = progress,
        )
    }
}

@Composable
private fun MigrationCardContent(
    context: Context,
    state: RenameMigration.State,
    progress: MigrationRunner.Progress,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(
                when {
                    // The branches are checked in order and the first match wins. RelayAvailable
                    // is matched by type rather than by equality.
                    state is RenameMigration.State.RelayAvailable -> R.string.migrate_relay_title
                    state == RenameMigration.State.MovedToAuto -> R.string.migrate_moved_title
                    state == RenameMigration.State.ImportAvailable ||
                        state == RenameMigration.State.ImportFailed -> R.string.migrate_import_title
                    else -> R.string.migrate_finish_title
                }
            ),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.size(4.dp))
        // The failed flag alone picks between the error text and the moved text. Only ImportFailed
        // gets its own failure message.
        if (progress.failed) {
            Text(
                text = stringResource(
                    if (state == RenameMigration.State.ImportFailed) {
                        R.string.migrate_import_failed_body
                    } else {
                        R.string.migrate_step_failed
                    }
                ),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        } else {
            Text(
                text = stringResource(R.string.migrate_moved_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }

        Spacer(modifier = Modifier.size(12.dp))
        // Only MovedToAuto offers to open the peer app. Every other state that reaches this point
        // gets the retry button.
        if (state == RenameMigration.State.MovedToAuto) {
            Button(
                onClick = { openPeerApp(context) },
                content = { Text(text = stringResource(R.string.migrate_open_auto)) }
            )
        } else {
            Button(
                onClick = { retryMigration(context) },
                content = { Text(text = stringResource(R.string.action_retry)) }
            )
        }
    }
}

private fun retryMigration(context: Context) {
    MigrationRunner.retry(context)
}

private fun openPeerApp(context: Context) {
    // The lookup returns null when the peer package is not installed or has no launcher activity.
    // NEW_TASK is added because the context may not be an Activity.
    val launchIntent = context.packageManager
        .getLaunchIntentForPackage(KmProduct.peerPackage)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With no launch intent the click does nothing and shows no message.
    if (launchIntent != null) context.startActivity(launchIntent)
}
