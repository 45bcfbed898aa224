/*
 * The root composable, plus the number and time formatters that the other screens use for every
 * value they display. MonitorApp collects the view model's state flow, so each emission recomposes
 * the tree. A when chooses the screen in priority order, and the message banner and payment dialog
 * are layered around whichever screen is showing.
 */
package com.rallafen.monitor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rallafen.monitor.ui.theme.signalAmber
import com.rallafen.monitor.ui.theme.terminalSurface
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The root screen: the user message on top, then the session's screen: sign-in, the membership
 * paywall or the dashboard.
 */
@Composable
fun MonitorApp(viewModel: DashboardViewModel) {
    val state by viewModel.state.collectAsState()
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            // The banner stays until dismissMessage clears it, and it shows above every screen,
            // including the loading spinner.
            state.userMessage?.let { message ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(terminalSurface)
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(message, modifier = Modifier.weight(1f), color = signalAmber)
                    TextButton(onClick = viewModel::dismissMessage) { Text("知道了") }
                }
            }
            when {
                // Order matters here. The spinner hides every other screen while sessionLoading is
                // set, then authentication is checked, then access.
                state.sessionLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                !state.auth.authenticated -> AuthScreen(state.actionLoading, viewModel::login, viewModel::register)
                // == true turns a null user into false, so a signed-in session without a user
                // lands on the membership screen.
                state.auth.user?.canAccessDashboard == true -> DashboardScreen(state, viewModel)
                else -> MembershipScreen(state, viewModel)
            }
        }
        // The dialog is drawn in the Surface after the Column, so it covers whichever screen is
        // active.
        if (state.showPayment) PaymentDialog(state, viewModel::closePayment)
    }
}

/**
 * Up to six fraction digits, with trailing zeros dropped, no grouping, and '.' whatever the
 * locale. For example, 1.50 gives "1.5" and 0.00012345678 gives "0.000123".
 */
private val numberFormat = DecimalFormat("0.######", DecimalFormatSymbols(Locale.US))

/**
 * Absent values show as "--".
 */
internal fun formatNumber(value: Double?): String = value?.let(numberFormat::format) ?: "--"

/**
 * Formats to the minute in the device's current zone, so epoch 0 in UTC gives "1970-01-01 00:00".
 * A new formatter is built on every call.
 */
internal fun formatTime(timestampMs: Long?): String = timestampMs?.let {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(it))
} ?: "--"
