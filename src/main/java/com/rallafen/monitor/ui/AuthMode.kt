package com.rallafen.monitor.ui

/**
 * File-private, so only code in this file can choose between login and registration.
 */
private enum class AuthMode {
    LOGIN,
    REGISTER,
}
