/*
 * Result of demoPair, where every field is nullable, so callers check each.
 */
package com.bribeno.signage.data.api

data class DemoPairResponse(val screenId: String?, val deviceToken: String?, val screenName: String?)
