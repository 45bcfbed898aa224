package com.rallafen.monitor.data

/**
 * One instrument that the session allows.
 */
data class Instrument(
    val id: String,
    val baseAsset: String,
    val quoteAsset: String,
    val sourceAvailable: Boolean,
)
