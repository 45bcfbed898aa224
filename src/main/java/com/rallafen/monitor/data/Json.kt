/*
 * Null-tolerant readers for org.json payloads. Each ...OrNull extension checks isNull first, so an
 * absent key or a JSON null gives Kotlin null, while objects and strings flatten an optional array
 * into a list.
 */
package com.rallafen.monitor.data

import org.json.JSONArray
import org.json.JSONObject

// Each returns null when the key is absent or holds JSON null.

fun JSONObject.objectOrNull(key: String): JSONObject? = if (isNull(key)) null else optJSONObject(key)

fun JSONObject.arrayOrNull(key: String): JSONArray? = if (isNull(key)) null else optJSONArray(key)

fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * The isNull check is needed because optLong alone turns an absent key into 0. A present
 * non-numeric value still gives 0.
 */
fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)

fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key)

fun JSONObject.booleanOrNull(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

/** The array's objects; other entries are skipped. */
fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull(array::optJSONObject)

/** The array's entries as text; JSON nulls are skipped. */
fun strings(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).filterNot(array::isNull).map(array::optString)
