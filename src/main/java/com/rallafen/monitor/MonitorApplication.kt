/*
 * An Application subclass that holds the app-wide DashboardRepository. The repository is built on
 * first access and then shared by every caller.
 */
package com.rallafen.monitor

import android.app.Application
import com.rallafen.monitor.data.ApiClient
import com.rallafen.monitor.data.DashboardRepository

class MonitorApplication : Application() {
    // One repository for the app, on the backend that the backend_url setting names.
    val repository by lazy { DashboardRepository(ApiClient(getString(R.string.backend_url))) }
}
