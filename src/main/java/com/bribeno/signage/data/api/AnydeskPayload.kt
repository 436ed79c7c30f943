/*
 * Holds an app flag plus optional plugin and package strings.
 */
package com.bribeno.signage.data.api

data class AnydeskPayload(
    val app: Boolean,
    val plugin: String?,
    val appPackage: String? = null,
)
