/*
 * Holds an event's optional fields, each null by default, plus raw JSON text that defaults to an
 * empty object.
 */
package com.rallafen.monitor.data

data class EventData(
    val instrument: String? = null,
    val signalCandles: Int? = null,
    val trendCandles: Int? = null,
    val connected: Boolean? = null,
    val stream: String? = null,
    val error: String? = null,
    val reason: String? = null,
    val message: String? = null,
    val historicalSignalCount: Int? = null,
    val raw: String = "{}",
)
