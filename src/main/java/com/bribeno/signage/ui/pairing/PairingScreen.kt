package com.bribeno.signage.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bribeno.signage.util.RemoteController

private val BackgroundColor = Color(0xFF0F172A)
private val ButtonColor = Color(0xFF1E293B)
private val FocusColor = Color.White
private val TextColor = Color.White
private val MutedTextColor = Color(0xFF94A3B8)
private val AccentColor = Color(0xFF60A5FA)
private val ErrorColor = Color(0xFFF87171)
private val ControlShape = RoundedCornerShape(24.dp)

/**
 * Pairing screen: shows the code to enter on the pairing page, or what keeps it from showing one,
 * plus the start-on-boot switch. Everything is reached with the D-pad and OK; the main button of
 * each state takes focus when it appears. Calls [onPaired] once the device is paired.
 */
@Composable
fun PairingScreen(
    viewModel: PairingViewModel,
    remoteController: RemoteController,
    onPaired: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val autoStartOnBoot by viewModel.autoStartOnBoot.collectAsStateWithLifecycle()
    val mainFocus = remember { FocusRequester() }
    val bootFocus = remember { FocusRequester() }

    // A return to this screen after a logout registers a new code.
    LaunchedEffect(Unit) { viewModel.refresh() }

    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = ButtonColor,
        contentColor = TextColor,
        disabledContainerColor = ButtonColor,
        disabledContentColor = MutedTextColor,
    )
    val mainButtonFocusable = when (state.status) {
        PairingStatus.ERROR, PairingStatus.IDLE_TIMEOUT -> true
        PairingStatus.SHOWING_CODE -> state.demoAvailable && !state.demoPairing
        else -> false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (state.status) {
                PairingStatus.LOADING -> {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp), color = AccentColor)
                    Spacer(Modifier.height(24.dp))
                    Text(text = "Connecting…", color = TextColor, fontSize = 24.sp)
                }

                PairingStatus.SHOWING_CODE -> {
                    Text(text = "Pair this screen", color = TextColor, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(24.dp))
                    Text(
                        text = state.pairingCode,
                        color = TextColor,
                        fontSize = 96.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 16.sp,
                    )
                    Spacer(Modifier.height(24.dp))
                    Text(text = "Open this address to pair this screen:", color = MutedTextColor, fontSize = 20.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(text = state.pairingUrl, color = AccentColor, fontSize = 24.sp, textAlign = TextAlign.Center)
                    if (state.demoAvailable) {
                        val demoPairing = state.demoPairing
                        Spacer(Modifier.height(32.dp))
                        Button(
                            onClick = { remoteController.requestDemoPairing() },
                            modifier = Modifier
                                .focusRequester(mainFocus)
                                .focusBorder(),
                            enabled = !demoPairing,
                            shape = ControlShape,
                            colors = buttonColors,
                        ) {
                            Text(text = if (demoPairing) "Starting demo…" else "Try a demo screen", fontSize = 18.sp)
                        }
                    }
                }

                PairingStatus.ERROR, PairingStatus.IDLE_TIMEOUT -> {
                    val expired = state.status == PairingStatus.IDLE_TIMEOUT
                    Text(
                        text = if (expired) "The pairing code has expired." else state.errorMessage ?: "Could not reach the server",
                        color = if (expired) TextColor else ErrorColor,
                        fontSize = 22.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(24.dp))
                    Button(
                        onClick = { viewModel.restartPairing() },
                        modifier = Modifier
                            .focusRequester(mainFocus)
                            .focusBorder(),
                        shape = ControlShape,
                        colors = buttonColors,
                        content = if (expired) pairingScreenNewCodeLabel else pairingScreenTryAgainLabel,
                    )
                }

                PairingStatus.PAIRED -> {
                    // A PAIRED state left from before a logout has no stored session: it is
                    // replaced by a new registration instead of reopening the player.
                    LaunchedEffect(Unit) {
                        if (viewModel.hasStoredSession()) onPaired() else viewModel.refresh()
                    }
                    Text(text = "Paired. Starting the player…", color = TextColor, fontSize = 24.sp)
                }
            }

            Spacer(Modifier.height(40.dp))
            Row(
                modifier = Modifier
                    .focusRequester(bootFocus)
                    .focusBorder()
                    .toggleable(
                        value = autoStartOnBoot,
                        role = Role.Switch,
                        onValueChange = { viewModel.setAutoStartOnBoot(it) },
                    )
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Text(text = "Start on boot", color = TextColor, fontSize = 18.sp)
                Spacer(Modifier.width(16.dp))
                Switch(checked = autoStartOnBoot, onCheckedChange = null)
            }
        }
    }

    // Runs after the children above are placed, so the requesters are attached.
    LaunchedEffect(state.status, mainButtonFocusable) {
        if (mainButtonFocusable) mainFocus.requestFocus() else bootFocus.requestFocus()
    }
}

/** Draws a white border around the element while it, or a child, has focus. */
@Composable
private fun Modifier.focusBorder(): Modifier {
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.hasFocus }
        .border(3.dp, if (focused) FocusColor else Color.Transparent, ControlShape)
}
