/*
 * Holds one recorded event: its millisecond timestamp, type string and payload data.
 */
package com.rallafen.monitor.data

data class MonitorEvent(
    val recordedTimestampMs: Long,
    val eventType: String,
    val data: EventData
)
