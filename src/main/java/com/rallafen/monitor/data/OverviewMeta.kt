/*
 * Carries server metadata: version, instrument, server time, optional status age and source
 * availability.
 */
package com.rallafen.monitor.data

data class OverviewMeta(
    val dashboardVersion: String,
    val instrument: String,
    val serverTimestampMs: Long,
    val statusAgeMs: Long?,
    val sourceAvailable: Boolean,
)
