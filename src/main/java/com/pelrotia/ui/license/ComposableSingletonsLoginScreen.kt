/*
 * Supplies two composable login labels; each reads its text from a string resource and draws it at
 * 15 sp, and both need a RowScope receiver.
 */
package com.pelrotia.ui.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.pelrotia.R

class ComposableSingletonsLoginScreen {
  companion object {
    val INSTANCE: ComposableSingletonsLoginScreen = ComposableSingletonsLoginScreen()
  }

  /**
   * As a RowScope extension, this can only be called from inside a Row's content lambda, such as a
   * button's content.
   */
  @Composable
  public fun RowScope.renderTransferHint() {
    Text(
      text = stringResource(R.string.login_transfer_here),
      fontSize = 15.sp,
    )
  }

  @Composable
  public fun RowScope.renderGoogleLoginLabel() {
    Text(
      text = stringResource(R.string.login_with_google),
      fontSize = 15.sp,
    )
  }
}
