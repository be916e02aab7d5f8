/*
 * Provides four composable pieces for a subscription screen: a lifetime badge row, a three-part
 * value summary column, a code entry label for use inside a Row, and a row pairing a spinner with
 * a confirming message. Each reads its text from string resources and its colours and typography
 * from MaterialTheme, so all of them follow the current theme. They are reached through the single
 * INSTANCE and hold no state of their own.
 */
package com.pelrotia.ui.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelrotia.R

class ComposableSingletonsSubscriptionScreen {
  companion object {
    /**
     * Single shared instance through which callers reach these composables; the class has no
     * fields, so sharing it carries no state between calls.
     */
    val INSTANCE: ComposableSingletonsSubscriptionScreen = ComposableSingletonsSubscriptionScreen()
  }

  @Composable
  public fun renderLifetimeBadge() {
    Row(
      modifier = Modifier.padding(all = 16.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // contentDescription is null, so accessibility services skip the icon and rely on the text
      // beside it.
      Icon(
        imageVector = Icons.Filled.WorkspacePremium,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
      )
      // Same 14 dp gap between leading graphic and text as in renderConfirmingProgress.
      Spacer(modifier = Modifier.width(14.dp))
      Text(
        text = stringResource(R.string.subscription_already_lifetime),
        style = MaterialTheme.typography.bodyLarge,
      )
    }
  }

  @Composable
  public fun renderValueSummary() {
    Column(
      modifier = Modifier.padding(all = 16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The explicit colour and bold weight override the matching values from titleMedium.
      Text(
        text = stringResource(R.string.subscription_value_title),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
      )
      // The gap is 8 dp under the title but 12 dp before the thanks line, which sets the thanks
      // apart from the body.
      Spacer(modifier = Modifier.height(8.dp))
      // onSurfaceVariant mutes the body against the primary-coloured title, while the thanks line
      // below sets no colour and keeps the default.
      Text(
        text = stringResource(R.string.subscription_value_body),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(modifier = Modifier.height(12.dp))
      Text(
        text = stringResource(R.string.subscription_thanks),
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }

  /**
   * Needs a RowScope receiver, so it must be called from inside a Row, for example a button's
   * content.
   */
  @Composable
  public fun RowScope.renderCodeEntryLabel() {
    Text(
      text = stringResource(R.string.code_entry),
    )
  }

  @Composable
  public fun renderConfirmingProgress() {
    Row(
      modifier = Modifier.padding(all = 16.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // No progress value is passed, so the indicator spins indefinitely; the 20 dp square and 2
      // dp stroke keep it small beside the text.
      CircularProgressIndicator(
        modifier = Modifier.width(20.dp).height(20.dp),
        strokeWidth = 2.dp,
      )
      Spacer(modifier = Modifier.width(14.dp))
      Text(
        text = stringResource(R.string.subscription_confirming),
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }
}
