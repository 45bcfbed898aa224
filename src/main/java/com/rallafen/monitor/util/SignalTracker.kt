/*
 * Reports which signal records are new, keyed by signal ID and skipping blank IDs. The first
 * observe() after construction or reset() only remembers the IDs it sees and returns nothing.
 * Later calls return the unseen records in input order and then remember them.
 */
package com.rallafen.monitor.util

import com.rallafen.monitor.data.SignalRecord

class SignalTracker(private val maxKnown: Int = 500) {
    private val known = LinkedHashSet<String>()
    private var initialized = false

    fun reset() {
        known.clear()
        initialized = false
    }

    fun observe(records: List<SignalRecord>): List<SignalRecord> {
        val visibleRecords = records
            .mapNotNull { record ->
                record.signal.signalId.takeIf { it.isNotBlank() }?.let { it to record }
            }
            .distinctBy { it.first }
            .toMap()
        if (!initialized) {
            known += visibleRecords.keys
            initialized = true
            trim()
            return emptyList()
        }
        val fresh = visibleRecords
            .filterKeys { it !in known }
            .values
            .toList()
        known += visibleRecords.keys
        trim()
        return fresh
    }

    private fun trim() {
        // Evicts the earliest-added IDs; the cap is never below 30, so a maxKnown of 10 still
        // keeps 30 IDs.
        while (known.size > maxKnown.coerceAtLeast(30)) {
            known.remove(known.first())
        }
    }
}
