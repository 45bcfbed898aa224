/*
 * Models a payment order and builds it from a JSON object whose snake_case keys map onto the
 * fields.
 */
package com.rallafen.monitor.data

import org.json.JSONObject

data class PaymentOrder(
    val orderNumber: String,
    val amountCny: String,
    val status: String,
    val expiresAtMs: Long,
    val paidAtMs: Long,
    val qrReady: Boolean,
    val qrImageUrl: String?,
) {
    companion object {
        /**
         * Missing numeric keys read as 0 through optLong, so a paidAtMs of 0 can also mean the key
         * was absent; qrReady falls back to false.
         */
        fun fromJson(json: JSONObject): PaymentOrder =
            PaymentOrder(
                orderNumber = json.optString("out_trade_no"),
                amountCny = json.optString("amount_cny"),
                status = json.optString("status"),
                expiresAtMs = json.optLong("expires_at_ms"),
                paidAtMs = json.optLong("paid_at_ms"),
                qrReady = json.optBoolean("qr_ready", false),
                qrImageUrl = json.stringOrNull("qr_image_url"),
            )
    }
}
