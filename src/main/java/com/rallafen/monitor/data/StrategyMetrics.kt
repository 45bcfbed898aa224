package com.rallafen.monitor.data

/**
 * Indicator values behind the strategy; each may be missing.
 */
data class StrategyMetrics(
    val rsi14: Double?,
    val macdHistogram: Double?,
    val volumeRatio20: Double?,
    val atr14: Double?,
    val atrPct: Double?,
    val trendEma20SlopePct: Double?,
    val trendEmaSpreadPct: Double?,
    val priorHigh: Double?,
    val priorLow: Double?,
)
