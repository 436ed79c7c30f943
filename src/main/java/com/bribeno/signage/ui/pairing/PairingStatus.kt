/*
 * The pairing screen's possible phases, held in the status field of PairingState.
 */
package com.bribeno.signage.ui.pairing

enum class PairingStatus {
    LOADING,
    SHOWING_CODE,
    PAIRED,
    ERROR,
    IDLE_TIMEOUT,
}
