/*
 * Ties a timeline id to its schedule and an integer priority.
 */
package com.bribeno.signage.data.api

data class ScheduleEntry(
    val timelineId: String,
    val priority: Int,
    val schedule: ScheduleConfig
)
