/*
 * Holds one composable that shows the code input hint as plain text read from a string resource,
 * reached through the shared INSTANCE.
 */
package com.pelrotia.ui.license

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrotia.R

class ComposableSingletonsCodeRedeemScreen {
  companion object {
    val INSTANCE: ComposableSingletonsCodeRedeemScreen = ComposableSingletonsCodeRedeemScreen()
  }

  @Composable
  public fun renderCodeInputHint() {
    Text(
      text = stringResource(R.string.code_input_hint),
    )
  }
}
