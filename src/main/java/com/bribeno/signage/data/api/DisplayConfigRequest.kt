/*
 * Body for updateDisplayConfig, giving a fontSize for the item itemId.
 */
package com.bribeno.signage.data.api

data class DisplayConfigRequest(val itemId: String, val fontSize: Int)
