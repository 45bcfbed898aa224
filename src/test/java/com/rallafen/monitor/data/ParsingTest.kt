/*
 * Feeds hand-written JSON to AuthSession.fromJson and DashboardOverview.fromJson. It checks the
 * defaults they fill in for missing, null or blank fields, and how the signal lists are merged and
 * ordered.
 */
package com.rallafen.monitor.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParsingTest {
    @Test
    fun sessionDefaultsGrantNothingAndDropBlankInstruments() {
        val session = AuthSession.fromJson(
            JSONObject("""{"user":{"id":7,"access_expires_at_ms":null},"instruments":[{"id":""},{"id":"BTC-USDT-SWAP"}]}"""),
        )
        assertFalse(session.authenticated)
        // A session without authenticated reads false, and a user without access_state reads
        // "expired" with no dashboard access.
        assertEquals("expired", session.user!!.accessState)
        assertFalse(session.user!!.canAccessDashboard)
        assertNull(session.user!!.accessExpiresAtMs)
        assertEquals(MembershipPlan(), session.plan)
        // The blank id is dropped. The kept instrument gets an empty base asset, USDT as quote and
        // source_available true.
        assertEquals(listOf(Instrument("BTC-USDT-SWAP", "", "USDT", true)), session.instruments)
        // price_cny is kept as the given string.
        assertEquals("29.90", AuthSession.fromJson(JSONObject("""{"plan":{"price_cny":"29.90"}}""")).plan.priceCny)
    }

    @Test
    fun overviewMergesSignalsNewestFirstAndDropsRecordsWithoutSignal() {
        val overview = DashboardOverview.fromJson(
            JSONObject(
                """{"signals":[{"signal":{"signal_id":"a","created_ts_ms":1,"entry_zone_low":2.5}},{"delivery":{}}],
                "historical_signals":[{"signal":{"instrument":"X","created_ts_ms":5,"direction":"long"},
                "delivery":{"source":"historical_replay","telegram":"sent"}}]}""",
            ),
        )
        // The two lists merge newest first, so created 5 comes before 1, and the record with only
        // delivery is dropped. A signal without an id gets one built as
        // instrument:created:direction:setup, with "unknown" for the missing setup.
        assertEquals(listOf("X:5:long:unknown", "a"), overview.signals.map { it.signal.signalId })
        assertEquals("historical_replay", overview.signals[0].source)
        assertEquals("sent", overview.signals[0].telegramDelivery)
        // Missing delivery fields give "disabled", and a missing source stays null.
        assertEquals("disabled", overview.signals[1].webhookDelivery)
        assertNull(overview.signals[1].source)
        assertEquals(2.5, overview.signals[1].signal.entryZoneLow)
    }

    @Test
    fun overviewDefaultsWithoutStatusMetaOrEventData() {
        val empty = DashboardOverview.fromJson(JSONObject("""{"events":[{"event_type":"gap"}]}"""))
        assertNull(empty.status)
        // Missing meta gives empty strings, 0, null and false, and an event without data keeps
        // "{}" as its raw text.
        assertEquals(OverviewMeta("", "", 0L, null, false), empty.meta)
        assertEquals("{}", empty.events[0].data.raw)

        val status = DashboardOverview.fromJson(
            JSONObject(
                """{"status":{"series":{"5m":[{"ts_ms":1,"open":2}]},"state":{"last_evaluated_bar_ts":9},
                "health":{},"market":{"last_price":null}},"meta":{"status_age_ms":40}}""",
            ),
        ).status!!
        // Both 5m and 15m keys are present even when only one series is sent.
        assertEquals(setOf("5m", "15m"), status.series.keys)
        assertTrue(status.series.getValue("15m").isEmpty())
        val candle = status.series.getValue("5m")[0]
        // A candle missing fields counts as confirmed, and its missing close reads as NaN.
        assertTrue(candle.confirmed)
        assertTrue(candle.close.isNaN())
        assertEquals(9L, status.lastEvaluatedBarTimestampMs)
        // Empty health gets a stale threshold of 45_000 ms, and a missing strategy gets watch
        // state NEUTRAL.
        assertEquals(45_000L, status.health.staleThresholdMs)
        assertNull(status.market.lastPrice)
        assertEquals("NEUTRAL", status.strategy.watchState)
    }
}
