/*
 * Draws the signed-in dashboard from one AppUiState snapshot. It has no state of its own: every
 * chip, switch and button calls a DashboardViewModel method, and the result returns as new state
 * in the next recomposition. Overview data may be absent or partial, so missing values become "--"
 * through formatNumber, formatTime and millis, and missing lists become empty. Choices, Section
 * and Panel are the shared building blocks for the header, the three status panels and the signal
 * or event items.
 */
package com.rallafen.monitor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.rallafen.monitor.data.MonitorEvent
import com.rallafen.monitor.data.OverviewMeta
import com.rallafen.monitor.data.MonitorStatus
import com.rallafen.monitor.data.SignalRecord
import com.rallafen.monitor.ui.components.CandlestickChart
import com.rallafen.monitor.ui.theme.signalAmber
import com.rallafen.monitor.ui.theme.signalGreen
import com.rallafen.monitor.ui.theme.signalRed
import com.rallafen.monitor.ui.theme.terminalMuted
import com.rallafen.monitor.ui.theme.terminalSurface

/**
 * The live dashboard of the selected instrument; every value is the view model's.
 */
@Composable
fun DashboardScreen(state: AppUiState, viewModel: DashboardViewModel) {
    val overview = state.overview
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Header(state, viewModel)
        // The status panel appears only once an overview with a status exists; meta comes from the
        // same overview.
        overview?.status?.let { StatusPanel(it, overview.meta) }
        Choices(listOf("5m", "15m"), state.timeframe, { it }, viewModel::setTimeframe)
        // The label adds a unit suffix, so 80 shows as "80 根", but the raw Int goes to
        // setCandleRange.
        Choices(listOf(40, 80, 120), state.candleRange, { "$it 根" }, viewModel::setCandleRange)
        CandlestickChart(
            candles = overview?.status?.series?.get(state.timeframe).orEmpty(),
            range = state.candleRange,
            timeframe = state.timeframe,
            modifier = Modifier.fillMaxWidth().testTag("chart")
        )
        // entries lists every ActivityView constant, so the chips follow the enum. Any constant
        // other than SIGNALS is labelled as events.
        Choices(ActivityView.entries, state.activityView, { if (it == ActivityView.SIGNALS) "信号" else "事件" }, viewModel::setActivityView)
        if (state.activityView == ActivityView.SIGNALS) {
            overview?.signals.orEmpty().forEach { SignalItem(it) }
        } else {
            overview?.events.orEmpty().forEach { EventItem(it) }
        }
    }
}

@Composable
private fun Header(state: AppUiState, viewModel: DashboardViewModel) {
    // When the session lists no instruments, two fixed ids are offered instead, so the selector is
    // never empty.
    val instruments = state.auth.instruments.map { it.id }.ifEmpty { listOf("ETH-USDT-SWAP", "BTC-USDT-SWAP") }
    Choices(instruments, state.selectedInstrument, { it }, viewModel::selectInstrument)
    // This when has no else, so it must cover every StreamStatus value. A new value needs a label
    // here before the code compiles.
    val status = when (state.streamStatus) {
        StreamStatus.IDLE -> "未连接"
        StreamStatus.CONNECTING -> "连接中"
        StreamStatus.CONNECTED -> "已连接"
        StreamStatus.RECONNECTING -> "重连中"
    }
    // A null connectionMessage leaves only the status word followed by two spaces.
    Text("$status  ${state.connectionMessage.orEmpty()}", color = terminalMuted, style = MaterialTheme.typography.bodySmall)
    if (state.feedLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("提醒音")
        // The new checked value is ignored; toggleSound decides the result, which returns through
        // state.soundEnabled.
        Switch(checked = state.soundEnabled, onCheckedChange = { viewModel.toggleSound() })
        if (state.soundPlaying) Text("正在播放", color = signalAmber)
        TextButton(onClick = viewModel::refreshFeed) { Text("刷新") }
        TextButton(onClick = viewModel::logout) { Text("退出") }
    }
}

@Composable
private fun <T> Choices(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

@Composable
private fun StatusPanel(status: MonitorStatus, meta: OverviewMeta) {
    val market = status.market
    val health = status.health
    val strategy = status.strategy
    val metrics = strategy.metrics
    Section(
        "行情",
        "最新价" to formatNumber(market.lastPrice),
        "标记价" to formatNumber(market.markPrice),
        "标记基差 bps" to formatNumber(market.markBasisBps),
        "买一" to formatNumber(market.bidPrice),
        "卖一" to formatNumber(market.askPrice),
        "点差 bps" to formatNumber(market.spreadBps),
        "资金费率" to formatNumber(market.fundingRate),
        "下次资金费" to formatTime(market.nextFundingTimestampMs),
        "持仓量 USD" to formatNumber(market.openInterestUsd),
        "持仓量 币" to formatNumber(market.openInterestCcy),
        "盘口失衡" to formatNumber(market.bookImbalance),
    )
    Section(
        "健康",
        "整体健康" to yesNo(health.healthy),
        "公共行情连接" to yesNo(health.publicWsConnected),
        "业务连接" to yesNo(health.businessWsConnected),
        "信号发送" to yesNo(health.signalEmissionEnabled),
        "行情延迟" to millis(health.tickerAgeMs),
        "信号流延迟" to millis(health.signalStreamAgeMs),
        "过期阈值" to millis(health.staleThresholdMs),
        "状态时延" to millis(meta.statusAgeMs),
    )
    Section(
        "策略",
        "观察状态" to strategy.watchState,
        "市场状态" to strategy.regime,
        "多头评分" to (strategy.longScore?.toString() ?: "--"),
        "空头评分" to (strategy.shortScore?.toString() ?: "--"),
        "理由" to strategy.reasons.joinToString("；").ifEmpty { "--" },
        "阻断原因" to strategy.blockedReasons.joinToString("；").ifEmpty { "--" },
        "RSI14" to formatNumber(metrics.rsi14),
        "MACD 柱" to formatNumber(metrics.macdHistogram),
        "量比 20" to formatNumber(metrics.volumeRatio20),
        "ATR14" to formatNumber(metrics.atr14),
        "ATR %" to formatNumber(metrics.atrPct),
        "EMA20 斜率 %" to formatNumber(metrics.trendEma20SlopePct),
        "EMA 间距 %" to formatNumber(metrics.trendEmaSpreadPct),
        "前高" to formatNumber(metrics.priorHigh),
        "前低" to formatNumber(metrics.priorLow),
    )
}

private fun yesNo(value: Boolean) = if (value) "是" else "否"

/**
 * For example, 1500 gives "1500 ms" and null gives "--".
 */
private fun millis(value: Long?) = value?.let { "$it ms" } ?: "--"

@Composable
private fun Section(title: String, vararg rows: Pair<String, String>) {
    Panel {
        Text(title, style = MaterialTheme.typography.titleSmall)
        // Rows keep argument order, with the muted label at the left edge and the value at the
        // right.
        rows.forEach { (label, value) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = terminalMuted, style = MaterialTheme.typography.bodySmall)
                Text(value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * A block of related values on the terminal surface.
 */
@Composable
internal fun Panel(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(terminalSurface)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        content()
    }
}

@Composable
private fun SignalItem(record: SignalRecord) {
    val signal = record.signal
    Panel {
        Text(
            "${signal.direction} · ${signal.setup} · 评分 ${signal.score}",
            color = if (signal.direction == "long") signalGreen else signalRed
        )
        Text("入场 ${formatNumber(signal.entryZoneLow)} - ${formatNumber(signal.entryZoneHigh)}  止损 ${formatNumber(signal.invalidationPrice)}")
        Text("目标 ${formatNumber(signal.target1)} / ${formatNumber(signal.target2)}  到期 ${formatTime(signal.expiresTimestampMs)}")
        // The reasons line is left out when there are none.
        if (signal.reasons.isNotEmpty()) Text(signal.reasons.joinToString("；"), color = terminalMuted)
        Text("来源 ${record.source ?: "--"}", color = terminalMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun EventItem(event: MonitorEvent) {
    val data = event.data
    // listOfNotNull keeps only the fields the event carries, in this fixed order. An event with
    // just an instrument and an error gives two phrases.
    val words = listOfNotNull(
        data.instrument?.let { "品种 $it" },
        data.signalCandles?.let { "信号 K 线 $it" },
        data.trendCandles?.let { "趋势 K 线 $it" },
        data.connected?.let { if (it) "已连接" else "已断开" },
        data.stream?.let { "通道 $it" },
        data.error?.let { "错误 $it" },
        data.reason?.let { "原因 $it" },
        data.message?.let { "消息 $it" },
        data.historicalSignalCount?.let { "历史信号 $it" },
    )
    Panel {
        Text("${event.eventType} · ${formatTime(event.recordedTimestampMs)}")
        // When none of the fields is present, the raw payload text is shown instead of an empty
        // line.
        Text(words.joinToString("；").ifEmpty { data.raw }, color = terminalMuted, style = MaterialTheme.typography.bodySmall)
    }
}
