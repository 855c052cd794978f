/*
 * Holds one schedule entry: its numeric day and hour, the strings shown for day and time, and the
 * host and show details with their artwork links.
 */
package com.TelmeZo.app

/**
 * Only liveVideoLink and subtitle may be null, so readers must handle their absence.
 */
class Schedule (var day: Int,
                var hour: Int,
                var displayDay: String,
                var displayTime: String,
                var hostName: String,
                var hostArtworkUrl: String,
                var showArtworkUrl: String,
                var hostDescription: String,
                var showDescription: String,
                var showName: String,
                var appearInSchedule: String,
                var liveVideoLink: String?,
                var subtitle: String?)
