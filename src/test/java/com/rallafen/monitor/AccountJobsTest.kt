/*
 * UI tests of the account flows. Each test starts with launch, drives the screens by their visible
 * text through helpers such as register, type, click and waitFor, and then checks both the screen
 * and the state property. Each check first waits for text, because results arrive after the view
 * model finishes its work.
 */
package com.rallafen.monitor

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : AppTestBase() {
    @Test
    fun startShowsSignInForm() {
        launch()
        waitFor("会员登录")
        assertFalse(state.auth.authenticated)
        assertNull(state.userMessage)
    }

    @Test
    fun startWithoutBackendIsSignedOutWithTheError() {
        launch(withBackend = false)
        waitFor("会员登录")
        // Even without a backend, the sign-in screen shows, together with a message that includes
        // 127.0.0.1.
        waitFor("127.0.0.1", substring = true)
        assertFalse(state.auth.authenticated)
    }

    @Test
    fun signIn() {
        launch()
        register("小明", "ming@example.com")
        waitFor("退出登录")
        click("退出登录")
        waitFor("登录")
        // AuthScreen is recreated after sign-out, so its fields are empty and this tap reaches the
        // blank-field check.
        click("登录")
        waitFor("请输入邮箱和密码")
        type("邮箱", "ming@example.com")
        type("密码", "wrong1234")
        click("登录")
        waitFor("邮箱或密码错误")
        // The field is found by its label and emptied before the correct password is typed.
        compose.onNodeWithText("密码").performTextClearance()
        type("密码", "secret123")
        click("登录")
        // The plan name appears on the paywall, which shows that the sign-in succeeded for an
        // account without dashboard access.
        waitFor("月度会员")
        assertEquals("小明", state.auth.user?.displayName)
    }

    @Test
    fun register() {
        launch()
        // The mismatched confirmation is submitted as typed, and the rejection comes back as text.
        register("小红", "hong@example.com", confirmation = "other1234")
        waitFor("两次输入的密码不一致")
        compose.onNodeWithText("确认密码").performTextClearance()
        type("确认密码", "secret123")
        click("注册")
        waitFor("月度会员")
        assertTrue(shown("小红"))
        assertTrue(shown("价格：¥29.90"))
    }

    @Test
    fun signOutEndsTheSession() {
        launch()
        register("小刚", "gang@example.com")
        waitFor("退出登录")
        click("退出登录")
        waitFor("会员登录")
        assertFalse(state.auth.authenticated)
        assertNull(state.userMessage)
    }

    @Test
    fun buyMembership() {
        launch()
        register("小李", "li@example.com")
        waitFor("购买会员")
        click("购买会员")
        waitFor("金额：¥29.90")
        waitUntil { state.paymentQr != null }
        compose.onNodeWithContentDescription("支付二维码").assertExists()
        assertTrue(shown("状态：pending"))
        click("关闭")
        waitUntil { !shown("扫码支付") }
        // Closing stops the poll; that is no failure to report.
        assertNull(state.userMessage)
        // The order survives closing the dialog, so the reopen button is offered.
        click("查看支付订单")
        waitFor("扫码支付")
        // The test waits for the dashboard's sound label, so paying has to lead to access without
        // any further taps.
        backend.markPaid(state.paymentOrder!!.orderNumber)
        waitFor("提醒音")
        assertFalse(state.showPayment)
        assertTrue(state.auth.user!!.canAccessDashboard)
    }

    @Test
    fun dismissMessage() {
        launch()
        waitFor("会员登录")
        click("登录")
        waitFor("请输入邮箱和密码")
        // Dismissing the message removes it from both the screen and the state.
        click("知道了")
        waitUntil { !shown("请输入邮箱和密码") }
        assertNull(state.userMessage)
    }
}
