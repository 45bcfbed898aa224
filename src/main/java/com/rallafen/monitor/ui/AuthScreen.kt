/*
 * Renders the sign-in form, which can be toggled into a registration form. The form only collects
 * text and hands it to the callbacks, so every check and message comes from the caller. Mode and
 * fields are kept with rememberSaveable, so typed text survives rotation and process recreation.
 */
package com.rallafen.monitor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * File-private, so only code in this file can choose between login and registration.
 */
private enum class AuthMode {
    LOGIN,
    REGISTER,
}

@Composable
fun AuthScreen(
    loading: Boolean,
    onLogin: (email: String, password: String) -> Unit,
    onRegister: (displayName: String, email: String, password: String, confirmation: String) -> Unit,
) {
    // Fields are not cleared when the mode changes. Email and password carry over, and the hidden
    // name and confirmation keep their text until registration is shown again.
    var mode by rememberSaveable { mutableStateOf(AuthMode.LOGIN) }
    var displayName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    // This is derived from mode on every recomposition, so every branch below follows the toggle
    // at once.
    val registering = mode == AuthMode.REGISTER
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (registering) "注册会员" else "会员登录", style = MaterialTheme.typography.headlineSmall)
        if (registering) AuthField("昵称", displayName) { displayName = it }
        AuthField("邮箱", email) { email = it }
        AuthField("密码", password, secret = true) { password = it }
        if (registering) AuthField("确认密码", confirmation, secret = true) { confirmation = it }
        // The raw fields are passed on even when blank. While loading is true the button is
        // disabled, so taps are ignored until the caller clears it.
        Button(
            onClick = {
                if (registering) onRegister(displayName, email, password, confirmation) else onLogin(email, password)
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (registering) "注册" else "登录")
        }
        // The mode toggle stays enabled during loading, unlike the submit button.
        TextButton(onClick = { mode = if (registering) AuthMode.LOGIN else AuthMode.REGISTER }) {
            Text(if (registering) "已有账号？去登录" else "没有账号？去注册")
        }
    }
}

@Composable
private fun AuthField(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
