/*
 * Names a timeline, lists its media items and keeps an untyped player config.
 */
package com.bribeno.signage.data.api

data class TimelineManifest(
    val id: String,
    val name: String,
    val playerConfig: Any?,
    val items: List<MediaItem>
)
