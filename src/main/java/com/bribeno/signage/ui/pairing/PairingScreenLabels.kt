/*
 * Two fixed text labels stored as composable lambdas with a RowScope receiver, ready to pass as
 * row content.
 */
package com.bribeno.signage.ui.pairing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

public object PairingScreenLabels {
  /**
   * Shares its color and 18 sp size with newCodeLabel; only the text differs.
   */
  internal val tryAgainLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Try again",
      color = Color(0xFF60A5FA),
      fontSize = 18.sp,
    )
  }

  internal val newCodeLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "New pairing code",
      color = Color(0xFF60A5FA),
      fontSize = 18.sp,
    )
  }
}
