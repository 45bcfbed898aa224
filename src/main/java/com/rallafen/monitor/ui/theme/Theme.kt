/*
 * Provides one fixed dark MaterialTheme by mapping the Color.kt palette onto darkColorScheme
 * slots. Components that read MaterialTheme.colorScheme pick the palette up, unmapped slots keep
 * darkColorScheme's defaults, and the system light or dark setting is never consulted.
 */
package com.rallafen.monitor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val colorScheme = darkColorScheme(
    primary = signalBlue,
    secondary = signalAmber,
    error = signalRed,
    background = terminalBackground,
    onBackground = terminalText,
    surface = terminalSurface,
    onSurface = terminalText,
    outline = terminalBorder,
)

/**
 * The app's dark theme: the chart's onSurface labels read on terminalSurface.
 */
@Composable
fun RealtimeMonitorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme, content = content)
}
