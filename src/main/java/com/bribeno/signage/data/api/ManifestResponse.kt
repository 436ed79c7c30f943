/*
 * Carries a screen's manifest fields: version, identity, orientation, string-keyed timelines,
 * schedule entries, and a nullable active timeline id.
 */
package com.bribeno.signage.data.api

data class ManifestResponse(
    val version: Int,
    val screenId: String,
    val screenName: String,
    val orientation: String,
    val activeTimelineId: String?,
    val timelines: Map<String, TimelineManifest>,
    val schedule: List<ScheduleEntry>,
    val generatedAt: String,
)
