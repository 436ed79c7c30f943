/*
 * Immutable pairing-screen snapshot; defaults mean empty code, LOADING status, no error and no
 * demo.
 */
package com.bribeno.signage.ui.pairing

data class PairingState(
    val pairingCode: String = "",
    val pairingUrl: String = "",
    val status: PairingStatus = PairingStatus.LOADING,
    val errorMessage: String? = null,
    val demoAvailable: Boolean = false,
    val demoPairing: Boolean = false,
)
