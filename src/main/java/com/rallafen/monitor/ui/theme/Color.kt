/*
 * Fixed ARGB palette. The terminal colours serve as backgrounds, borders and text; the signal
 * colours serve as accents for direction, messages and the theme's primary, secondary and error
 * slots.
 */
package com.rallafen.monitor.ui.theme

import androidx.compose.ui.graphics.Color

val terminalBackground = Color(0xFF0E1116)
val terminalSurface = Color(0xFF161B22)
val terminalBorder = Color(0xFF30363D)
val terminalText = Color(0xFFE6EDF3)
val terminalMuted = Color(0xFF9DA8B2)
val signalGreen = Color(0xFF22C55E)
val signalRed = Color(0xFFEF4444)
val signalAmber = Color(0xFFF59E0B)
val signalBlue = Color(0xFF3B82F6)
