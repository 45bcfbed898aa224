/*
 * Four connection stages for the stream; AppUiState starts at IDLE.
 */
package com.rallafen.monitor.ui

enum class StreamStatus {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
}
