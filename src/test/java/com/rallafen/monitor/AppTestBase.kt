/*
 * Base class for the app tests. Each test instance owns one StubBackend and one ActivityScenario
 * of MainActivity; launch() starts both, and closeApp stops both after the test. Helpers read the
 * DashboardViewModel's current AppUiState through the activity. They also poll the Compose tree
 * while stepping Robolectric's main looper, and act on nodes found by their text. register and
 * becomeMember chain these helpers to take a fresh app from its login screen to the dashboard, so
 * launch() must run before any of them.
 */
package com.rallafen.monitor

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rallafen.monitor.stubs.StubBackend
import com.rallafen.monitor.ui.AppUiState
import com.rallafen.monitor.ui.DashboardViewModel
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app as the launcher does, on the stand-in backend over loopback, and drives it
 * through its screen.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    /**
     * The rule is empty because ActivityScenario, not the rule, starts the activity; the rule only
     * attaches to the content that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Created anew with each test instance, and listening only once launch() starts it.
     */
    val backend = StubBackend()
    private lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(withBackend: Boolean = true) {
        // One process here runs many app lifetimes, and lifecycle keeps the first Application's
        // view model factory in a static: each start clears it, as a new process would.
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        // With withBackend = false the server stays stopped, so nothing answers the app's
        // requests.
        if (withBackend) backend.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() {
        // A test that fails before launch() leaves scenario unset, so it is skipped. stop() is
        // still harmless then: there are no streams and the server is null.
        if (::scenario.isInitialized) scenario.close()
        backend.stop()
    }

    val state: AppUiState
        get() {
            var state: AppUiState? = null
            // onActivity runs the block on the main thread before it returns, so state is set by
            // the next line. ViewModelProvider hands back the activity's existing
            // DashboardViewModel rather than a new one.
            scenario.onActivity { state = ViewModelProvider(it)[DashboardViewModel::class.java].state.value }
            return state!!
        }

    /**
     * Counts the matching nodes instead of asserting on them, so no match gives false rather than
     * a failure; with substring = true, part of a node's text is enough.
     */
    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper's clock on while the app waits on the backend, until [done]. */
    fun waitUntil(done: () -> Boolean) = compose.waitUntil(timeoutMillis = 15_000) {
        // done() is read after the step, so it sees whatever that 100 ms of looper time ran.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        done()
    }

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { shown(text, substring) }

    // Scrolls to the node first where it stands in a scrolling screen (not in the message or a dialog).
    fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // runCatching drops the failure performScrollTo raises for a node with no scrolling
        // parent, and the click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(label: String, text: String) {
        compose.onNodeWithText(label).performTextInput(text)
    }

    fun register(name: String, email: String, password: String = "secret123", confirmation: String = password) {
        // Starts on the login screen by waiting for its register link. confirmation defaults to
        // password so the two fields match unless a test passes another value.
        waitFor("没有账号？去注册")
        click("没有账号？去注册")
        type("昵称", name)
        type("邮箱", email)
        type("密码", password)
        type("确认密码", confirmation)
        click("注册")
    }

    /** Registers, buys the plan and has the stand-in mark the order paid: the dashboard opens. */
    fun becomeMember(email: String = "member@example.com") {
        register("会员", email)
        waitFor("购买会员")
        click("购买会员")
        // The order only reaches the UI state once the app's order request has returned, so its
        // number is read from there.
        waitUntil { state.paymentOrder != null }
        backend.markPaid(state.paymentOrder!!.orderNumber)
        // The test does nothing after markPaid, so the app must notice the paid order itself
        // before this dashboard label appears.
        waitFor("提醒音")
    }
}
