/*
 * Works out how long alerts may stay audible from a given moment. The window is [08:00, 23:00) in
 * the zone of now, so the caller chooses the zone.
 */
package com.rallafen.monitor.util

import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Alerts are audible in one daily window, read in the zone of the time they are asked for.
 */
object AlertSchedule {
    private val AUDIBLE_FROM: LocalTime = LocalTime.of(8, 0)
    private val AUDIBLE_UNTIL: LocalTime = LocalTime.of(23, 0)

    /**
     * The milliseconds of the audible window left at [now]; 0 while alerts are quiet.
     */
    fun audibleMillisRemaining(now: ZonedDateTime): Long {
        val time = now.toLocalTime()
        // For example, 22:59:30 gives 30000, while 23:00 exactly and 07:59 both give 0.
        if (time < AUDIBLE_FROM || time >= AUDIBLE_UNTIL) return 0L
        return Duration.between(time, AUDIBLE_UNTIL).toMillis()
    }
}
