/*
 * Checks two things. SignalTracker reports only ids it has not seen before, and AlertSchedule
 * counts the audible milliseconds left at a given time. record builds a signal where only the id
 * and source matter.
 */
package com.rallafen.monitor.util

import com.rallafen.monitor.data.SignalRecord
import com.rallafen.monitor.data.TradingSignal
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalRulesTest {
    private fun record(id: String, source: String? = null) = SignalRecord(
        0L,
        TradingSignal(id, "ETH-USDT-SWAP", 0L, "long", "breakout", 80, null, null, null, null, null, null, emptyList()),
        "disabled",
        "disabled",
        source,
    )

    @Test
    fun trackerSeedsFirstThenReportsOnlyNewNonBlankIdsOnce() {
        val tracker = SignalTracker()
        // The first call only seeds the known ids and reports nothing.
        assertTrue(tracker.observe(listOf(record("a"))).isEmpty())
        // The blank id is skipped, and b, seen twice in one batch, is reported once, from its
        // first record.
        val fresh = tracker.observe(listOf(record("a"), record(" "), record("b", "live"), record("b", "replay")))
        assertEquals(listOf("live"), fresh.map { it.source })
        assertTrue(tracker.observe(listOf(record("b"))).isEmpty())
        tracker.reset()
        // After reset the next call seeds again instead of reporting.
        assertTrue(tracker.observe(listOf(record("c"))).isEmpty())
    }

    @Test
    fun trackerForgetsTheOldestBeyondItsLimitOfAtLeastThirty() {
        // A limit of 1 still keeps all 30 ids, so id0 stays known.
        val tracker = SignalTracker(maxKnown = 1)
        tracker.observe((0 until 30).map { record("id$it") })
        assertTrue(tracker.observe(listOf(record("id0"))).isEmpty())
        // Seen again, id0 keeps its place and is still the oldest when "new" goes past the limit.
        tracker.observe(listOf(record("new")))
        // "new" makes 31 ids, one over 30, so the oldest, id0, is forgotten and reported again,
        // while id1 is still known.
        assertEquals(listOf("id0"), tracker.observe(listOf(record("id0"), record("id1"))).map { it.signal.signalId })
    }

    @Test
    fun scheduleGivesWhatIsLeftOfTheAudibleWindow() {
        val zone = ZoneId.of("Asia/Shanghai")
        fun at(hour: Int, minute: Int, second: Int = 0) = ZonedDateTime.of(2026, 12, 15, hour, minute, second, 0, zone)
        // At 10:00, 13 h remain, so the window ends at 23:00; at 22:59:30 that leaves 30 s.
        assertEquals(13 * 3_600_000L, AlertSchedule.audibleMillisRemaining(at(10, 0)))
        assertEquals(30_000L, AlertSchedule.audibleMillisRemaining(at(22, 59, 30)))
        assertEquals(0L, AlertSchedule.audibleMillisRemaining(at(23, 30)))
        // 7:59 is still before the window. The UTC case below is 02:00 (10:00 − 8 h for Shanghai),
        // which is also outside it.
        assertEquals(0L, AlertSchedule.audibleMillisRemaining(at(7, 59)))
        // The window is read in the given time's own zone.
        assertEquals(0L, AlertSchedule.audibleMillisRemaining(at(10, 0).withZoneSameInstant(ZoneId.of("UTC"))))
    }
}
