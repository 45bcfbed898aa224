/*
 * Sealed events from a dashboard stream: opened, an overview snapshot, a failure, or expired
 * access.
 */
package com.rallafen.monitor.data

sealed interface StreamMessage {
    data object Open : StreamMessage
    data class Overview(val value: DashboardOverview) : StreamMessage
    data class Failure(val message: String) : StreamMessage
    data class AccessExpired(val message: String) : StreamMessage
}
