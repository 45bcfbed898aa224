/*
 * Drives the dashboard end to end. Each test publishes ETH and BTC states before launch, becomes a
 * member, and waits for the ETH price, so the first snapshot is on screen. Tests then publish new
 * states, end access, or tap controls and the chart. They check the screen, the view model state
 * or the preferences the app saved.
 */
package com.rallafen.monitor

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardJobsTest : AppTestBase() {
    /**
     * Opens the preferences file the tests expect the app to write its choices to.
     */
    private val preferences
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("monitor_preferences", Context.MODE_PRIVATE)

    /**
     * Builds 150 candles 300_000 ms (5 minutes) apart: candle i opens at base + i and closes at
     * base + i + 0.5. With base 2000 the last close is 2000 + 149 + 0.5 = 2149.5.
     */
    private fun candles(base: Int) = JSONArray((0 until 150).map {
        JSONObject().put("ts_ms", 1_700_000_000_000 + it * 300_000L).put("open", base + it).put("high", base + it + 1)
            .put("low", base + it - 1).put("close", base + it + 0.5).put("volume", 10).put("quote_volume", 1000)
    })

    private fun signal(id: String, source: String) = JSONObject()
        .put("signal", JSONObject().put("signal_id", id).put("created_ts_ms", System.currentTimeMillis())
            .put("direction", "long").put("setup", "breakout").put("score", 82).put("entry_zone_low", 2490.5))
        .put("delivery", JSONObject().put("source", source))

    /**
     * Builds one instrument's published state: a status with price, watch state and both series,
     * the given signals, and one ws_status event that reports the feed connected.
     */
    private fun state(instrument: String, lastPrice: Double, vararg signals: JSONObject) = JSONObject()
        .put("status", JSONObject().put("instrument", instrument).put("generated_ts_ms", System.currentTimeMillis())
            .put("market", JSONObject().put("last_price", lastPrice))
            .put("strategy", JSONObject().put("watch_state", "LONG_WATCH"))
            .put("series", JSONObject().put("5m", candles(2000)).put("15m", candles(3000))))
        .put("signals", JSONArray(signals.toList()))
        .put("events", JSONArray().put(JSONObject().put("event_type", "ws_status")
            .put("data", JSONObject().put("instrument", instrument).put("connected", true))))

    private fun openDashboard() {
        // Published before launch, so the first overview already holds data. The ETH record "seen"
        // is present from the start, so the app meets it as known rather than new.
        backend.publish("ETH-USDT-SWAP", state("ETH-USDT-SWAP", 2500.5, signal("seen", "live")))
        backend.publish("BTC-USDT-SWAP", state("BTC-USDT-SWAP", 98000.5))
        launch()
        becomeMember()
        // Seeing ETH's price shows that the dashboard has drawn the first snapshot.
        waitFor("2500.5")
    }

    @Test
    fun liveFeedShowsPublishedValuesAndChanges() {
        openDashboard()
        assertTrue(shown("LONG_WATCH"))
        // The connection text is matched as a substring, since the label may carry more around it.
        waitFor("已连接", substring = true)
        // This state is published after the app is open, so the new price can only arrive over the
        // open stream, with no refresh.
        backend.publish("ETH-USDT-SWAP", state("ETH-USDT-SWAP", 2600.25))
        waitFor("2600.25")
    }

    @Test
    fun endedAccessFallsBackToThePaywall() {
        openDashboard()
        // endAccess also closes this user's streams. The purchase button that becomeMember clicked
        // must come back, and the session must report no dashboard access.
        backend.endAccess("member@example.com")
        waitFor("购买会员")
        assertFalse(state.auth.user!!.canAccessDashboard)
    }

    @Test
    fun switchInstrumentIsKept() {
        openDashboard()
        click("BTC-USDT-SWAP")
        waitFor("98000.5")
        // The chosen instrument must be saved under the key instrument.
        assertEquals("BTC-USDT-SWAP", preferences.getString("instrument", null))
    }

    @Test
    fun chartFollowsTimeframeRangeAndTap() {
        openDashboard()
        fun tapLeftEdge() = compose.onNodeWithTag("chart").performScrollTo()
            .performTouchInput { click(Offset(12.dp.toPx(), 100.dp.toPx())) }
        // The expected prices are closes of base + i + 0.5. 2149.50 is candle 149, the last one;
        // the left-edge tap should pick candle 70, the first of the last 80 (150 − 80).
        waitFor("2,149.50")
        tapLeftEdge()
        waitFor("2,070.50")
        // After the 40-bar range is chosen, the last close shows again and the left edge moves to
        // candle 110 (150 − 40).
        click("40 根")
        waitFor("2,149.50")
        tapLeftEdge()
        waitFor("2,110.50")
        // 15m switches to the series built from base 3000, whose last close is 3149.50; EMA20 is
        // awaited first.
        click("15m")
        waitFor("EMA20")
        waitFor("3,149.50")
    }

    @Test
    fun activityPanelSwitchesBetweenSignalsAndEvents() {
        openDashboard()
        // This line joins direction, setup and score from the "seen" record published in
        // openDashboard.
        waitFor("long · breakout · 评分 82")
        click("事件")
        // The events tab shows the ws_status event, and the signal line must be gone from the
        // screen.
        waitFor("品种 ETH-USDT-SWAP；已连接")
        assertFalse(shown("long · breakout · 评分 82"))
    }

    @Test
    fun newLiveSignalPlaysTheAlertAndReplayDoesNot() {
        // The offset is ((12 − UTC hour) + 36) % 24 − 12. At 03 UTC it gives (9 + 36) % 24 − 12 =
        // +9, and at 20 UTC (−8 + 36) % 24 − 12 = −8; both land on local noon. The +36 keeps the
        // remainder positive, and results stay within −12..+11.
        val zone = TimeZone.getDefault()
        // Noon where the test runs, inside the alert schedule's audible window.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(((12 - ZonedDateTime.now(ZoneOffset.UTC).hour) + 36) % 24 - 12)))
        try {
            openDashboard()
            // This replaces the signals with one new id whose source is historical_replay.
            backend.publish("ETH-USDT-SWAP", state("ETH-USDT-SWAP", 2500.5, signal("replayed", "historical_replay")))
            // Waits until the replay is in the view model, so the check below comes after the app
            // has handled it.
            waitUntil { state.overview!!.signals.size == 1 && state.overview!!.signals[0].source == "historical_replay" }
            // Lets real time pass for background work. waitUntil { true } then runs a single 100
            // ms looper step before soundPlaying is read.
            Thread.sleep(1_000)
            waitUntil { true }
            assertFalse(state.soundPlaying)
            // A new id from a live source is expected to start the alert, shown as playing.
            backend.publish("ETH-USDT-SWAP", state("ETH-USDT-SWAP", 2500.5, signal("fresh", "live")))
            waitFor("正在播放")
        } finally {
            // The default zone is shared by the whole JVM, so it is put back for the tests that
            // follow.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun soundSwitchIsKept() {
        openDashboard()
        // onNode needs exactly one match to act, so the sound switch must be the only toggleable
        // node on screen.
        compose.onNode(isToggleable()).performClick()
        waitUntil { !state.soundEnabled }
        // The read defaults to true, so false proves the app wrote the setting.
        assertFalse(preferences.getBoolean("signal_sound_enabled", true))
    }

    @Test
    fun refreshFetchesANewSnapshot() {
        openDashboard()
        val before = state.overview!!.meta.serverTimestampMs
        // StubBackend stamps each snapshot with the current millisecond, so this wait makes the
        // next server_ts_ms strictly greater than before.
        Thread.sleep(5)
        click("刷新")
        waitUntil { (state.overview?.meta?.serverTimestampMs ?: 0L) > before }
        // The age on screen must be the one from the refreshed meta.
        waitFor("${state.overview!!.meta.statusAgeMs} ms")
    }
}
