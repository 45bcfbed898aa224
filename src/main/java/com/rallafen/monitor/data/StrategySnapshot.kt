package com.rallafen.monitor.data

/**
 * watchState and regime stay unchecked raw strings; scores are nullable.
 */
data class StrategySnapshot(
    val watchState: String,
    val regime: String,
    val longScore: Int?,
    val shortScore: Int?,
    val reasons: List<String>,
    val blockedReasons: List<String>,
    val metrics: StrategyMetrics,
)
