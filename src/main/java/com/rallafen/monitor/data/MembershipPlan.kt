package com.rallafen.monitor.data

/**
 * The defaults are the ones AuthSession falls back to when the session has no plan.
 */
data class MembershipPlan(
    val code: String = "monthly",
    val name: String = "月度会员",
    val duration: String = "1个自然月",
    val priceCny: String? = null,
    val paymentAvailable: Boolean = false,
)
