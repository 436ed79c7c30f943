/*
 * Holds a RowScope composable lambda that draws the fixed "Try again" text at 18 sp, for slots
 * such as a Material Button's content.
 */
package com.bribeno.signage.ui.pairing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val pairingScreenTryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Try again", color = Color(0xFF60A5FA), fontSize = 18.sp)
}
