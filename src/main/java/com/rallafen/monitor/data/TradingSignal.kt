/*
 * Immutable record of one trading signal; its entry zone, invalidation price, both targets and
 * expiry are nullable, so any may be absent.
 */
package com.rallafen.monitor.data

data class TradingSignal(
    val signalId: String,
    val instrument: String,
    val createdTimestampMs: Long,
    val direction: String,
    val setup: String,
    val score: Int,
    val entryZoneLow: Double?,
    val entryZoneHigh: Double?,
    val invalidationPrice: Double?,
    val target1: Double?,
    val target2: Double?,
    val expiresTimestampMs: Long?,
    val reasons: List<String>
)
