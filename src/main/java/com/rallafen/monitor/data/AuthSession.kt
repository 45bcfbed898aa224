/*
 * Parses a session JSON object into an AuthSession, building an optional user, a membership plan
 * and a list of instruments, each with fallback defaults for missing fields.
 */
package com.rallafen.monitor.data

import org.json.JSONObject

data class AuthSession(
    val authenticated: Boolean,
    val csrfToken: String? = null,
    val user: MonitorUser? = null,
    val plan: MembershipPlan = MembershipPlan(),
    val instruments: List<Instrument> = emptyList(),
) {
    companion object {
        fun fromJson(json: JSONObject): AuthSession {
            // The user stays null when no user object is found; missing access fields default to
            // an expired member who cannot access the dashboard.
            val user = json.objectOrNull("user")?.let { item ->
                MonitorUser(
                    id = item.optLong("id"),
                    email = item.optString("email"),
                    displayName = item.optString("display_name"),
                    role = item.optString("role", "member"),
                    isSuperAdmin = item.optBoolean("is_super_admin", false),
                    accessState = item.optString("access_state", "expired"),
                    accessExpiresAtMs = item.longOrNull("access_expires_at_ms"),
                    canAccessDashboard = item.optBoolean("can_access_dashboard", false),
                )
            }
            // A missing plan object falls back to MembershipPlan() rather than null, so plan is
            // never null.
            val plan = json.objectOrNull("plan")?.let { item ->
                MembershipPlan(
                    code = item.optString("code", "monthly"),
                    name = item.optString("name", "月度会员"),
                    duration = item.optString("duration", "1个自然月"),
                    priceCny = item.stringOrNull("price_cny"),
                    paymentAvailable = item.optBoolean("payment_available", false),
                )
            } ?: MembershipPlan()
            // Entries whose id is blank after mapping are dropped; the quote asset defaults to
            // USDT and source availability to true.
            val instruments = objects(json.arrayOrNull("instruments")).map {
                Instrument(
                    id = it.optString("id"),
                    baseAsset = it.optString("base_asset"),
                    quoteAsset = it.optString("quote_asset", "USDT"),
                    sourceAvailable = it.optBoolean("source_available", true),
                )
            }.filter { it.id.isNotBlank() }
            // authenticated defaults to false when absent, so a response without that field reads
            // as signed out.
            return AuthSession(
                authenticated = json.optBoolean("authenticated", false),
                csrfToken = json.stringOrNull("csrf_token"),
                user = user,
                plan = plan,
                instruments = instruments,
            )
        }
    }
}
