/*
 * Draws a chart of the last `range` candles on a Compose Canvas: wicks and bodies, a volume strip,
 * dashed price gridlines, two exponential moving average lines and time labels. Below the chart it
 * shows a legend row and an open/high/low/close readout. A tap on the canvas sets selectedIndex,
 * and both the crosshair and the readout read that value, so one tap updates both. The tap handler
 * and the draw block each compute the horizontal plot bounds on their own, so the two must be kept
 * in step.
 */
package com.rallafen.monitor.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.rallafen.monitor.data.Candle
import com.rallafen.monitor.ui.theme.signalAmber
import com.rallafen.monitor.ui.theme.signalBlue
import com.rallafen.monitor.ui.theme.signalGreen
import com.rallafen.monitor.ui.theme.signalRed
import com.rallafen.monitor.ui.theme.terminalBorder
import com.rallafen.monitor.ui.theme.terminalMuted
import com.rallafen.monitor.ui.theme.terminalSurface
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

@Composable
fun CandlestickChart(
    candles: List<Candle>,
    range: Int,
    timeframe: String,
    modifier: Modifier = Modifier
) {
    // takeLast returns the whole list when range exceeds its size, an empty list for 0, and throws
    // for a negative range.
    val visibleCandles = remember(candles, range) { candles.takeLast(range) }
    // Keyed on the visible slice, so a new candle list or range moves the selection back to the
    // newest candle. For an empty slice the start value -1 is coerced to 0, and every later read
    // coerces it again against lastIndex.
    var selectedIndex by remember(visibleCandles) {
        mutableIntStateOf((visibleCandles.size - 1).coerceAtLeast(0))
    }
    // Read here in composable scope because the theme cannot be accessed from inside the Canvas
    // draw lambda.
    val labelColor = MaterialTheme.colorScheme.onSurface

    Column(modifier = modifier.background(terminalSurface)) {
        // The placeholder keeps the same 310dp height so the layout does not jump. It is also
        // required because maxOf and minOf in the draw block throw on an empty list.
        if (visibleCandles.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(310.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("等待 K 线数据", color = terminalMuted)
            }
        } else {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(310.dp)
                    .pointerInput(visibleCandles) {
                        detectTapGestures { tap ->
                            // Map the tap's x position to the candle slot under it
                            val plotLeft = 10.dp.toPx()
                            // These bounds mirror leftPadding and plotRight in the draw block.
                            // Example at density 1 with a 400px width and 30 candles: the plot
                            // spans 10..334, step is 10.8, and a tap at x=100 selects candle 8.
                            // Taps in the margins clamp to the first or last candle.
                            val plotRight = size.width - 66.dp.toPx()
                            val width = (plotRight - plotLeft).coerceAtLeast(1f)
                            val step = width / visibleCandles.size
                            selectedIndex = ((tap.x - plotLeft) / step).toInt().coerceIn(0, visibleCandles.lastIndex)
                        }
                    }
            ) {
                val leftPadding = 10.dp.toPx()
                val plotRight = size.width - 66.dp.toPx()
                val topPadding = 18.dp.toPx()
                // The price area runs from topPadding down to 72% of the height. Volume bars fill
                // 78% of the height down to 28dp above the bottom, and the time labels sit below
                // that.
                val volumeTop = size.height * 0.78f
                val volumeBottom = size.height - 28.dp.toPx()
                val priceBottom = size.height * 0.72f
                val priceHeight = (priceBottom - topPadding).coerceAtLeast(1f)
                val plotWidth = (plotRight - leftPadding).coerceAtLeast(1f)

                val highestPrice = visibleCandles.maxOf { it.high }
                val lowestPrice = visibleCandles.minOf { it.low }
                // Keep some space above and below the extreme prices
                val pricePadding = max((highestPrice - lowestPrice) * 0.08, highestPrice * 0.0005)
                val maxPrice = highestPrice + pricePadding
                val minPrice = lowestPrice - pricePadding
                // The floor keeps priceToY from dividing by zero when every price is zero.
                val priceSpan = max(1e-7, maxPrice - minPrice)
                val slotWidth = plotWidth / visibleCandles.size
                // Each body takes 62% of its slot, clamped to 2..12dp. With very many candles the
                // 2dp minimum can be wider than a slot, so bodies overlap.
                val candleWidth = (slotWidth * 0.62f).coerceIn(2.dp.toPx(), 12.dp.toPx())

                // Linear map where maxPrice lands at topPadding and minPrice at priceBottom. With
                // the axis 89.2..100.8, a price of 95 lands halfway down the price area.
                fun priceToY(price: Double): Float {
                    val ratio = ((maxPrice - price) / priceSpan).toFloat()
                    return topPadding + ratio * priceHeight
                }

                // A platform Paint is needed because labels are drawn through the native canvas.
                val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = terminalMuted.toArgb()
                    textSize = 10.dp.toPx()
                }

                // Five gridlines at fractions 0, 0.25, 0.5, 0.75 and 1 of the price area, each
                // labelled in the right margin.
                repeat(5) { step ->
                    val fraction = step / 4f
                    val y = topPadding + priceHeight * fraction
                    drawLine(
                        color = terminalBorder,
                        start = Offset(leftPadding, y),
                        end = Offset(plotRight, y),
                        strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 7f))
                    )
                    // This inverts priceToY, so each label names the price exactly at its line.
                    val price = maxPrice - fraction * priceSpan
                    drawContext.canvas.nativeCanvas.drawText(
                        chartPrice(price),
                        plotRight + 7.dp.toPx(),
                        y + 4.dp.toPx(),
                        labelPaint
                    )
                }

                // Uses the larger of quoteVolume and volume per candle, the same value the bars
                // use. The floor of 1.0 prevents division by zero when all volumes are zero.
                val maxQuoteVolume = visibleCandles.maxOf { max(it.quoteVolume, it.volume) }.coerceAtLeast(1.0)

                visibleCandles.forEachIndexed { index, candle ->
                    val x = leftPadding + slotWidth * (index + 0.5f)
                    // A candle whose close equals its open counts as bullish.
                    val isBullish = candle.close >= candle.open
                    val color = if (isBullish) signalGreen else signalRed
                    val highY = priceToY(candle.high)
                    val lowY = priceToY(candle.low)
                    val openY = priceToY(candle.open)
                    val closeY = priceToY(candle.close)

                    drawLine(
                        color = color,
                        start = Offset(x, highY),
                        end = Offset(x, lowY),
                        strokeWidth = 1.2.dp.toPx()
                    )

                    val bodyTop = min(openY, closeY)
                    val bodyBottom = max(openY, closeY)
                    // The 1.5dp minimum height keeps candles with nearly equal open and close
                    // visible.
                    drawRect(
                        color = color,
                        topLeft = Offset(x - candleWidth / 2f, bodyTop),
                        size = Size(candleWidth, max(1.5.dp.toPx(), bodyBottom - bodyTop))
                    )

                    val quoteVolume = max(candle.quoteVolume, candle.volume)
                    // Heights are scaled so the largest volume fills the whole strip between
                    // volumeTop and volumeBottom.
                    val barHeight = (quoteVolume / maxQuoteVolume * (volumeBottom - volumeTop)).toFloat()
                    drawRect(
                        color = color.copy(alpha = 0.38f),
                        topLeft = Offset(x - candleWidth / 2f, volumeBottom - barHeight),
                        size = Size(candleWidth, barHeight)
                    )
                }

                val closes = visibleCandles.map { it.close }
                // Only the exact string "15m" selects periods 20/50; any other timeframe uses
                // 9/21. The legend repeats this choice.
                val fastEmaPeriod = if (timeframe == "15m") 20 else 9
                val slowEmaPeriod = if (timeframe == "15m") 50 else 21
                drawEma(closes, fastEmaPeriod, leftPadding, slotWidth, ::priceToY, signalAmber)
                drawEma(closes, slowEmaPeriod, leftPadding, slotWidth, ::priceToY, signalBlue)

                val selectedPosition = selectedIndex.coerceIn(0, visibleCandles.lastIndex)
                val selectedX = leftPadding + slotWidth * (selectedPosition + 0.5f)
                drawLine(
                    color = labelColor.copy(alpha = 0.45f),
                    start = Offset(selectedX, topPadding),
                    end = Offset(selectedX, volumeBottom),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                )
                // The marker dot sits on the selected candle's close.
                val selectedY = priceToY(visibleCandles[selectedPosition].close)
                drawCircle(
                    color = labelColor,
                    radius = 3.dp.toPx(),
                    center = Offset(selectedX, selectedY)
                )

                val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
                // Labels the first, middle and last candles. distinct drops repeats: lastIndex 0
                // gives [0], and lastIndex 1 gives [0, 1].
                listOf(0, visibleCandles.lastIndex / 2, visibleCandles.lastIndex).distinct().forEach { index ->
                    val x = leftPadding + slotWidth * (index + 0.5f)
                    drawContext.canvas.nativeCanvas.drawText(
                        timeFormatter.format(Instant.ofEpochMilli(visibleCandles[index].timestampMs)),
                        (x - 13.dp.toPx()).coerceIn(leftPadding, plotRight - 28.dp.toPx()),
                        size.height - 7.dp.toPx(),
                        labelPaint
                    )
                }
            }

            // Uses the same coercion as the crosshair, so the readout and the crosshair describe
            // the same candle.
            val selectedCandle = visibleCandles[selectedIndex.coerceIn(0, visibleCandles.lastIndex)]
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // These labels must match fastEmaPeriod and slowEmaPeriod in the draw block.
                    LegendItem("EMA${if (timeframe == "15m") 20 else 9}", signalAmber)
                    LegendItem("EMA${if (timeframe == "15m") 50 else 21}", signalBlue)
                    Text(formatTimestamp(selectedCandle.timestampMs), color = terminalMuted, style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    OhlcItem("开", selectedCandle.open)
                    OhlcItem("高", selectedCandle.high)
                    OhlcItem("低", selectedCandle.low)
                    OhlcItem("收", selectedCandle.close)
                }
            }
        }
    }
}

/**
 * Plots one point per close at the candle-centre x positions, starting the path at the first point
 * and joining the rest with lines, then strokes it at 1.5dp.
 */
private fun DrawScope.drawEma(
    closes: List<Double>,
    period: Int,
    leftPadding: Float,
    slotWidth: Float,
    priceToY: (Double) -> Float,
    color: Color
) {
    // With a single close, the path would contain nothing but a moveTo.
    if (closes.size < 2) return
    val values = exponentialMovingAverage(closes, period)
    val path = Path()
    values.forEachIndexed { index, value ->
        val point = Offset(
            x = leftPadding + slotWidth * (index + 0.5f),
            y = priceToY(value)
        )
        if (index == 0) {
            path.moveTo(point.x, point.y)
        } else {
            path.lineTo(point.x, point.y)
        }
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = 1.5.dp.toPx())
    )
}

/**
 * Returns one value per input, seeded with the first value rather than an average. The multiplier
 * is 2/(period+1), so period 9 gives 0.2. Example: closes 10, 20 yield 10, then 20·0.2 + 10·0.8 =
 * 12.
 */
private fun exponentialMovingAverage(values: List<Double>, period: Int): List<Double> {
    if (values.isEmpty()) return emptyList()
    val multiplier = 2.0 / (period + 1)
    val output = ArrayList<Double>(values.size)
    var current = values.first()
    output += current
    values.drop(1).forEach { price ->
        current = price * multiplier + current * (1 - multiplier)
        output += current
    }
    return output
}

@Composable
private fun LegendItem(label: String, color: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The swatch width is 8% of the width offered to the row.
        Box(
            modifier = Modifier
                .background(color)
                .height(2.dp)
                .fillMaxWidth(0.08f)
        )
        Text(label, color = terminalMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun OhlcItem(label: String, value: Double) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = terminalMuted, style = MaterialTheme.typography.bodySmall)
        Text(chartPrice(value), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Precision shrinks as the value grows. From 1000 up, the format is grouped with two decimals,
 * e.g. "1,234.57". From 1 up it uses three decimals, and anything below 1, negatives included,
 * gets six. Locale.US fixes the separators.
 */
private fun chartPrice(value: Double): String {
    return when {
        value >= 1000.0 -> String.format(Locale.US, "%,.2f", value)
        value >= 1.0 -> String.format(Locale.US, "%.3f", value)
        else -> String.format(Locale.US, "%.6f", value)
    }
}

/**
 * Adds the month and day to the time for the readout, using the device zone like the axis labels.
 */
private fun formatTimestamp(timestampMs: Long): String =
    DateTimeFormatter.ofPattern("MM-dd HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(timestampMs))
