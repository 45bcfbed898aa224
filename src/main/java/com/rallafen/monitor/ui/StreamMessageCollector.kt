package com.rallafen.monitor.ui

import com.rallafen.monitor.data.StreamMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Feeds one instrument's stream messages into the view model state. accessExpired is a shared
 * mutable flag, so whoever holds the same Ref sees it change.
 */
private class StreamMessageCollector(
    private val viewModel: DashboardViewModel,
    private val instrument: String,
    private val accessExpired: Ref.BooleanRef,
) : FlowCollector<StreamMessage> {
    override suspend fun emit(value: StreamMessage) {
        when (value) {
            StreamMessage.Open -> viewModel._state.update { it.copy(streamStatus = StreamStatus.CONNECTED) }
            is StreamMessage.Overview -> viewModel.handleOverview(value.value, instrument)
            is StreamMessage.AccessExpired -> {
                // Only access expiry sets the flag. A plain Failure leaves it unchanged, so the
                // two can be told apart.
                accessExpired.element = true
                viewModel._state.update { it.copy(connectionMessage = value.message) }
            }
            is StreamMessage.Failure -> viewModel._state.update {
                it.copy(connectionMessage = value.message)
            }
        }
    }
}
