/*
 * Holds one schedule's repeat rule plus optional date, time and weekday limits.
 */
package com.bribeno.signage.data.api

data class ScheduleConfig(
    val repeat: String,
    val startDate: String?,
    val endDate: String?,
    val startTime: String?,
    val endTime: String?,
    val daysOfWeek: List<Int>?
)
