/*
 * Two view choices, SIGNALS and EVENTS; AppUiState starts activityView at SIGNALS.
 */
package com.rallafen.monitor.ui

enum class ActivityView {
    SIGNALS,
    EVENTS,
}
