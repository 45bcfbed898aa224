/*
 * Turns a dashboard JSON payload into typed models for the monitor screens. fromJson is the only
 * entry point: it hands each section of the payload to a private parser and fills in defaults, so
 * a payload with missing sections still produces an overview. Signals are collected from two
 * arrays into one list sorted newest first. Status, signal and event parsing are independent, and
 * none of them depends on the order of the others.
 */
package com.rallafen.monitor.data

import org.json.JSONObject

/**
 * A null status means the payload had no status object. signals and events are never null, but
 * they may be empty.
 */
data class DashboardOverview(
    val status: MonitorStatus?,
    val signals: List<SignalRecord>,
    val events: List<MonitorEvent>,
    val meta: OverviewMeta,
) {
    companion object {
        /**
         * Builds the overview in four independent steps, one each for status, signals, events and
         * meta, then combines them. Nothing is cached between calls.
         */
        fun fromJson(json: JSONObject): DashboardOverview {
            val status = json.objectOrNull("status")?.let(::parseStatus)
            // Live and historical signals are concatenated before sorting, so a record that
            // appears in both arrays shows up twice. Records without a signal object drop out
            // through mapNotNull. For example, creation times 300, 100 and 200 come out in the
            // order 300, 200, 100.
            val signals = (objects(json.arrayOrNull("signals")) + objects(json.arrayOrNull("historical_signals")))
                .mapNotNull(::parseSignalRecord)
                .sortedByDescending { it.signal.createdTimestampMs }
            // Events keep the order of the payload's array. No sorting or filtering is applied.
            val events = objects(json.arrayOrNull("events")).map(::parseEvent)
            // If the meta object is missing, meta gets blank strings, zero server time, no status
            // age and sourceAvailable set to false. If meta is present but a key is missing, the
            // opt* defaults apply instead.
            val meta = json.objectOrNull("meta")?.let {
                OverviewMeta(
                    dashboardVersion = it.optString("dashboard_version"),
                    instrument = it.optString("instrument"),
                    serverTimestampMs = it.optLong("server_ts_ms"),
                    statusAgeMs = it.longOrNull("status_age_ms"),
                    sourceAvailable = it.optBoolean("source_available"),
                )
            } ?: OverviewMeta("", "", 0L, null, false)
            return DashboardOverview(status, signals, events, meta)
        }

        /**
         * Any missing section is replaced with an empty JSONObject, so every lookup below falls to
         * its null or default value instead of failing. The series map always has exactly the keys
         * "5m" and "15m". A missing candle number becomes NaN through optDouble, and confirmed
         * defaults to true.
         */
        private fun parseStatus(json: JSONObject): MonitorStatus {
            val market = json.objectOrNull("market") ?: JSONObject()
            val health = json.objectOrNull("health") ?: JSONObject()
            val strategy = json.objectOrNull("strategy") ?: JSONObject()
            // metrics is read from inside strategy, not from the top level. It still gets an empty
            // object when strategy itself is absent.
            val metrics = strategy.objectOrNull("metrics") ?: JSONObject()
            val series = json.objectOrNull("series") ?: JSONObject()
            // staleThresholdMs falls back to 45,000 ms, watchState to "NEUTRAL" and regime to
            // "neutral". Nullable fields stay null so the UI can tell a missing value apart from
            // zero.
            return MonitorStatus(
                generatedTimestampMs = json.optLong("generated_ts_ms"),
                instrument = json.optString("instrument"),
                market = MarketSnapshot(
                    lastPrice = market.doubleOrNull("last_price"),
                    markPrice = market.doubleOrNull("mark_price"),
                    markBasisBps = market.doubleOrNull("mark_basis_bps"),
                    bidPrice = market.doubleOrNull("bid_price"),
                    askPrice = market.doubleOrNull("ask_price"),
                    spreadBps = market.doubleOrNull("spread_bps"),
                    fundingRate = market.doubleOrNull("funding_rate"),
                    nextFundingTimestampMs = market.longOrNull("next_funding_time_ms"),
                    openInterestUsd = market.doubleOrNull("open_interest_usd"),
                    openInterestCcy = market.doubleOrNull("open_interest_ccy"),
                    bookImbalance = market.doubleOrNull("book_imbalance"),
                ),
                health = HealthSnapshot(
                    healthy = health.optBoolean("healthy"),
                    publicWsConnected = health.optBoolean("public_ws_connected"),
                    businessWsConnected = health.optBoolean("business_ws_connected"),
                    signalEmissionEnabled = health.optBoolean("signal_emission_enabled"),
                    tickerAgeMs = health.longOrNull("ticker_age_ms"),
                    signalStreamAgeMs = health.longOrNull("signal_stream_age_ms"),
                    staleThresholdMs = health.optLong("stale_threshold_ms", 45_000L),
                ),
                strategy = StrategySnapshot(
                    watchState = strategy.optString("watch_state", "NEUTRAL"),
                    regime = strategy.optString("regime", "neutral"),
                    longScore = strategy.intOrNull("long_score"),
                    shortScore = strategy.intOrNull("short_score"),
                    reasons = strings(strategy.arrayOrNull("reasons")),
                    blockedReasons = strings(strategy.arrayOrNull("blocked_reasons")),
                    metrics = StrategyMetrics(
                        rsi14 = metrics.doubleOrNull("rsi14_5m"),
                        macdHistogram = metrics.doubleOrNull("macd_histogram_5m"),
                        volumeRatio20 = metrics.doubleOrNull("volume_ratio_20"),
                        atr14 = metrics.doubleOrNull("atr14_5m"),
                        atrPct = metrics.doubleOrNull("atr_pct"),
                        trendEma20SlopePct = metrics.doubleOrNull("trend_ema20_slope_pct"),
                        trendEmaSpreadPct = metrics.doubleOrNull("trend_ema_spread_pct"),
                        priorHigh = metrics.doubleOrNull("prior_high"),
                        priorLow = metrics.doubleOrNull("prior_low"),
                    ),
                ),
                series = listOf("5m", "15m").associateWith { timeframe ->
                    objects(series.arrayOrNull(timeframe)).map { candle ->
                        Candle(
                            candle.optLong("ts_ms"),
                            candle.optDouble("open"),
                            candle.optDouble("high"),
                            candle.optDouble("low"),
                            candle.optDouble("close"),
                            candle.optDouble("volume"),
                            candle.optDouble("quote_volume"),
                            candle.optBoolean("confirmed", true),
                        )
                    }
                },
                lastEvaluatedBarTimestampMs = json.objectOrNull("state")?.longOrNull("last_evaluated_bar_ts"),
            )
        }

        /**
         * Returns null only when the record has no signal object. fromJson then removes that
         * record.
         */
        private fun parseSignalRecord(json: JSONObject): SignalRecord? {
            val signal = json.objectOrNull("signal") ?: return null
            // Without a signal_id, derive one from instrument, creation time, direction and setup
            val id = signal.optString("signal_id").ifBlank {
                // For example, instrument "ABC", created_ts_ms 1700 and a missing direction and
                // setup give the id "ABC:1700:unknown:unknown". The "unknown" fallbacks appear
                // only in the derived id. TradingSignal.instrument, direction and setup use plain
                // optString and get empty strings.
                listOf(
                    signal.optString("instrument", "unknown"),
                    signal.optLong("created_ts_ms").toString(),
                    signal.optString("direction", "unknown"),
                    signal.optString("setup", "unknown"),
                ).joinToString(":")
            }
            // When delivery is missing, both channels report "disabled" and source stays null.
            val delivery = json.objectOrNull("delivery") ?: JSONObject()
            // recordedTimestampMs comes from the outer record, while createdTimestampMs comes from
            // the nested signal. The sort in fromJson uses the nested value.
            return SignalRecord(
                recordedTimestampMs = json.optLong("recorded_ts_ms"),
                signal = TradingSignal(
                    signalId = id,
                    instrument = signal.optString("instrument"),
                    createdTimestampMs = signal.optLong("created_ts_ms"),
                    direction = signal.optString("direction"),
                    setup = signal.optString("setup"),
                    score = signal.optInt("score"),
                    entryZoneLow = signal.doubleOrNull("entry_zone_low"),
                    entryZoneHigh = signal.doubleOrNull("entry_zone_high"),
                    invalidationPrice = signal.doubleOrNull("invalidation_price"),
                    target1 = signal.doubleOrNull("target_1"),
                    target2 = signal.doubleOrNull("target_2"),
                    expiresTimestampMs = signal.longOrNull("expires_ts_ms"),
                    reasons = strings(signal.arrayOrNull("reasons")),
                ),
                telegramDelivery = delivery.optString("telegram", "disabled"),
                webhookDelivery = delivery.optString("webhook", "disabled"),
                source = delivery.stringOrNull("source"),
            )
        }

        /**
         * Never returns null, so each element of the events array becomes one event. A missing
         * recorded_ts_ms reads as 0.
         */
        private fun parseEvent(json: JSONObject): MonitorEvent {
            // Typed fields are all nullable so one EventData shape can hold every event type. The
            // "msg" key maps to message.
            val data = json.objectOrNull("data") ?: JSONObject()
            // eventType falls back to "unknown". raw keeps the whole data object as JSON
            // text, which is "{}" when data is absent, so fields not mapped below stay visible.
            return MonitorEvent(
                recordedTimestampMs = json.optLong("recorded_ts_ms"),
                eventType = json.optString("event_type", "unknown"),
                data = EventData(
                    instrument = data.stringOrNull("instrument"),
                    signalCandles = data.intOrNull("signal_candles"),
                    trendCandles = data.intOrNull("trend_candles"),
                    connected = data.booleanOrNull("connected"),
                    stream = data.stringOrNull("stream"),
                    error = data.stringOrNull("error"),
                    reason = data.stringOrNull("reason"),
                    message = data.stringOrNull("msg"),
                    historicalSignalCount = data.intOrNull("historical_signal_count"),
                    raw = data.toString(),
                ),
            )
        }
    }
}
