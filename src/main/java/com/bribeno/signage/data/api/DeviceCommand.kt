/*
 * Command with a type string and a screenId that defaults to null.
 */
package com.bribeno.signage.data.api

data class DeviceCommand(val type: String, val screenId: String? = null)
