package com.rallafen.monitor.ui

/**
 * Blank messages and the literal "Canceled" fall back to the given default text.
 */
private fun Throwable.userMessage(fallback: String) =
    message?.takeIf(String::isNotBlank)?.takeUnless { it == "Canceled" } ?: fallback
