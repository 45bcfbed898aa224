/*
 * Holds one immutable snapshot of screen state as a data class, so each change is a copy()
 * producing a new instance. The defaults give the starting state: session loading, a signed-out
 * AuthSession, stream IDLE, timeframe "5m", 80 candles and sound enabled.
 */
package com.rallafen.monitor.ui

import android.graphics.Bitmap
import com.rallafen.monitor.data.AuthSession
import com.rallafen.monitor.data.DashboardOverview
import com.rallafen.monitor.data.PaymentOrder

/**
 * Every field has a default, so AppUiState() is valid. Nullable fields such as overview,
 * paymentOrder and paymentQr stay null until set.
 */
data class AppUiState(
    val sessionLoading: Boolean = true,
    val auth: AuthSession = AuthSession(false),
    val actionLoading: Boolean = false,
    val selectedInstrument: String = "ETH-USDT-SWAP",
    val overview: DashboardOverview? = null,
    val feedLoading: Boolean = false,
    val streamStatus: StreamStatus = StreamStatus.IDLE,
    val connectionMessage: String? = null,
    val timeframe: String = "5m",
    val candleRange: Int = 80,
    val activityView: ActivityView = ActivityView.SIGNALS,
    val soundEnabled: Boolean = true,
    val soundPlaying: Boolean = false,
    val userMessage: String? = null,
    val showPayment: Boolean = false,
    val paymentLoading: Boolean = false,
    val paymentOrder: PaymentOrder? = null,
    val paymentQr: Bitmap? = null,
)
