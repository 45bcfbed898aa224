/*
 * Holds one OHLC bar with its millisecond timestamp, base and quote volumes, and confirmed flag.
 */
package com.rallafen.monitor.data

data class Candle(
    val timestampMs: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Double,
    val quoteVolume: Double,
    val confirmed: Boolean,
)
