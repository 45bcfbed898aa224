/*
 * Groups one status snapshot: market, health and strategy parts, candle series by key, and the
 * optional last evaluated bar.
 */
package com.rallafen.monitor.data

data class MonitorStatus(
    val generatedTimestampMs: Long,
    val instrument: String,
    val market: MarketSnapshot,
    val health: HealthSnapshot,
    val strategy: StrategySnapshot,
    val series: Map<String, List<Candle>>,
    val lastEvaluatedBarTimestampMs: Long?,
)
