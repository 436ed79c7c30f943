/*
 * Carries an optional background URL and type, each defaulting to null.
 */
package com.bribeno.signage.data.api

data class TenantDisplayConfig(
    val backgroundUrl: String? = null,
    val backgroundType: String? = null,
)
