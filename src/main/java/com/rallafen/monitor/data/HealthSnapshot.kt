package com.rallafen.monitor.data

/**
 * Connection flags of the backend's data source; ages are nullable.
 */
data class HealthSnapshot(
    val healthy: Boolean,
    val publicWsConnected: Boolean,
    val businessWsConnected: Boolean,
    val signalEmissionEnabled: Boolean,
    val tickerAgeMs: Long?,
    val signalStreamAgeMs: Long?,
    val staleThresholdMs: Long,
)
