/*
 * Launches the app, lets the main looper run until the view model's session load ends, then prints
 * the semantics tree under the Compose root.
 */
package com.rallafen.monitor

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The app's start on this machine: the stand-in backend from stubs/, then MainActivity under
 * Robolectric, its host here; prints what the first screen shows. README's start command runs it;
 * its name keeps it out of the test run.
 */
class AppStart : AppTestBase() {
    @Test
    fun start() {
        launch()
        waitUntil { !state.sessionLoading }
        println(compose.onRoot().printToString())
    }
}
