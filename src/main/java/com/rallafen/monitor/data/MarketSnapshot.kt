package com.rallafen.monitor.data

/**
 * Every market value may be missing from the payload, so each one is nullable.
 */
data class MarketSnapshot(
    val lastPrice: Double?,
    val markPrice: Double?,
    val markBasisBps: Double?,
    val bidPrice: Double?,
    val askPrice: Double?,
    val spreadBps: Double?,
    val fundingRate: Double?,
    val nextFundingTimestampMs: Long?,
    val openInterestUsd: Double?,
    val openInterestCcy: Double?,
    val bookImbalance: Double?,
)
