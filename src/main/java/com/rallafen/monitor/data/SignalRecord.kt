package com.rallafen.monitor.data

/**
 * A signal as the backend recorded it, with its delivery channels; source is null without one.
 */
data class SignalRecord(
    val recordedTimestampMs: Long,
    val signal: TradingSignal,
    val telegramDelivery: String,
    val webhookDelivery: String,
    val source: String?,
)
