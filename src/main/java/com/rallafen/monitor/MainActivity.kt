/*
 * Hosts the whole Compose UI. onCreate sets the content to MonitorApp inside RealtimeMonitorTheme,
 * and viewModel() fetches the view model from the activity's ViewModelStore, so it outlives
 * configuration changes.
 */
package com.rallafen.monitor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rallafen.monitor.ui.MonitorApp
import com.rallafen.monitor.ui.theme.RealtimeMonitorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RealtimeMonitorTheme {
                MonitorApp(viewModel())
            }
        }
    }
}
