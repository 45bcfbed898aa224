/*
 * Describes a user account with its role, access state, optional access expiry and dashboard
 * permission flags.
 */
package com.rallafen.monitor.data

data class MonitorUser(
    val id: Long,
    val email: String,
    val displayName: String,
    val role: String,
    val isSuperAdmin: Boolean,
    val accessState: String,
    val accessExpiresAtMs: Long?,
    val canAccessDashboard: Boolean,
)
