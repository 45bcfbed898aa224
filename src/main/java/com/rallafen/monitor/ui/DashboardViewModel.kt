/*
 * Keeps one AppUiState in a StateFlow and drives it from three coroutine paths: session and auth,
 * the market feed, and payment. At construction, refreshSession loads the session. applyAuth then
 * picks the instrument and either starts or stops the feed. The feed fetches one overview, then
 * loops over a stream, reconnecting every 2.5 seconds while the selected instrument stays the
 * same. Payment creates or resumes an order and polls it until it is no longer pending, then
 * reloads the session. feedJob and paymentJob each allow one live coroutine, because every start
 * cancels the previous one, and SharedPreferences keeps the instrument and sound choices.
 */
package com.rallafen.monitor.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.monitor.MonitorApplication
import com.rallafen.monitor.data.ApiException
import com.rallafen.monitor.data.AuthSession
import com.rallafen.monitor.data.DashboardOverview
import com.rallafen.monitor.data.PaymentOrder
import com.rallafen.monitor.data.StreamMessage
import com.rallafen.monitor.util.SignalAlertPlayer
import com.rallafen.monitor.util.SignalTracker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * The cast means this view model can only be built with a MonitorApplication; any other
   * Application throws at construction.
   */
  private val repository = (application as MonitorApplication).repository
  private val preferences = application.getSharedPreferences("monitor_preferences", Context.MODE_PRIVATE)
  private val signalTracker = SignalTracker()
  /**
   * The player reports start and stop through this callback, which copies the flag into
   * soundPlaying.
   */
  private val alertPlayer = SignalAlertPlayer(application) { playing ->
    _state.update { it.copy(soundPlaying = playing) }
  }
  private var feedJob: Job? = null
  private var paymentJob: Job? = null

  /**
   * A stored instrument is kept only if it is one of the two supported ids; any other stored
   * value, or none, falls back to ETH-USDT-SWAP.
   */
  private val _state = MutableStateFlow(
    AppUiState(
      selectedInstrument = preferences.getString(PREF_INSTRUMENT, "ETH-USDT-SWAP")
        ?.takeIf { it == "ETH-USDT-SWAP" || it == "BTC-USDT-SWAP" }
        ?: "ETH-USDT-SWAP",
      soundEnabled = preferences.getBoolean(PREF_SOUND_ENABLED, true),
    ),
  )
  val state: StateFlow<AppUiState> = _state.asStateFlow()

  /**
   * Nothing streams until this session check finishes, because only applyAuth starts the feed.
   */
  init {
    refreshSession()
  }

  fun login(email: String, password: String) {
    // isBlank also rejects input made only of whitespace.
    if (email.isBlank() || password.isBlank()) {
      showMessage("请输入邮箱和密码")
      return
    }
    runAuthAction {
      repository.login(email, password)
    }
  }

  /**
   * The checks run in a fixed order (name, email, matching confirmation, password strength), so a
   * mismatch is reported before a weak password. For example, "abcdefgh" fails for lacking a
   * digit, and "abc12345" passes. The name is trimmed only for its length check; the untrimmed
   * text is sent.
   */
  fun register(displayName: String, email: String, password: String, confirmation: String) {
    val validDisplayName = displayName.trim().length >= 2
    val validEmail = email.isNotBlank()
    val validPassword = password.length in 8..128 && password.any { it.isLetter() } && password.any { it.isDigit() }
    if (!validDisplayName) {
      showMessage("昵称至少需要 2 个字符")
      return
    }
    if (!validEmail) {
      showMessage("请输入邮箱")
      return
    }
    if (password != confirmation) {
      showMessage("两次输入的密码不一致")
      return
    }
    if (!validPassword) {
      showMessage("密码需为 8-128 位，并同时包含字母和数字")
      return
    }
    runAuthAction {
      repository.register(displayName, email, password)
    }
  }

  fun logout() {
    // Without a CSRF token, logout does nothing at all.
    val csrfToken = _state.value.auth.csrfToken ?: return
    _state.update { it.copy(actionLoading = true) }
    viewModelScope.launch {
      try {
        repository.logout(csrfToken)
      } catch (error: Exception) {
        showMessage(error.userMessage("退出失败"))
      } finally {
        stopFeed()
        paymentJob?.cancel()
        _state.update {
          it.copy(
            actionLoading = false,
            auth = AuthSession(authenticated = false, plan = it.auth.plan),
            overview = null,
            showPayment = false,
            paymentLoading = false,
          )
        }
      }
    }
  }

  /**
   * An instrument must be one of the two fixed ids and, when the session lists instruments, also
   * in that list; an empty list means no extra limit. Choosing the current instrument returns
   * early, so the feed is not restarted.
   */
  fun selectInstrument(instrument: String) {
    val allowedInstruments = state.value.auth.instruments.map { it.id }.toSet()
    if (instrument == state.value.selectedInstrument) return
    if (instrument !in setOf("ETH-USDT-SWAP", "BTC-USDT-SWAP") ||
      (allowedInstruments.isNotEmpty() && instrument !in allowedInstruments)
    ) return
    preferences.edit().putString(PREF_INSTRUMENT, instrument).apply()
    alertPlayer.stop()
    _state.update { it.copy(selectedInstrument = instrument, overview = null) }
    startFeed()
  }

  fun setTimeframe(value: String) {
    // Any other timeframe is ignored without a message.
    if (value == "5m" || value == "15m") {
      _state.update { it.copy(timeframe = value) }
    }
  }

  fun setCandleRange(value: Int) {
    // Only 40, 80 or 120 are accepted; other counts are ignored.
    if (value in setOf(40, 80, 120)) {
      _state.update { it.copy(candleRange = value) }
    }
  }

  fun setActivityView(value: ActivityView) {
    _state.update { it.copy(activityView = value) }
  }

  fun toggleSound() {
    // The new value is saved before the state changes, and turning sound off also stops a playing
    // alert.
    val enabled = !state.value.soundEnabled
    preferences.edit().putBoolean(PREF_SOUND_ENABLED, enabled).apply()
    if (!enabled) alertPlayer.stop()
    _state.update { it.copy(soundEnabled = enabled) }
  }

  fun refreshFeed() {
    // The feed restarts only when the user may see the dashboard; otherwise the call does nothing.
    if (state.value.auth.user?.canAccessDashboard == true) startFeed()
  }

  fun dismissMessage() {
    _state.update { it.copy(userMessage = null) }
  }

  fun openPayment() {
    // Super admins never see the payment sheet.
    if (state.value.auth.user?.isSuperAdmin == true) return
    _state.update { it.copy(showPayment = true) }
    val existingOrder = state.value.paymentOrder
    // state is read after the update above, and polling resumes only for an order that is still
    // pending.
    if (existingOrder?.status != "pending") return
    paymentJob?.cancel()
    paymentJob = viewModelScope.launch {
      try {
        pollPayment(existingOrder)
      } catch (error: Exception) {
        if (isActive) showMessage(error.userMessage("订单状态查询失败"))
      }
    }
  }

  fun closePayment() {
    paymentJob?.cancel()
    _state.update { it.copy(showPayment = false, paymentLoading = false) }
  }

  fun createPaymentOrder() {
    val csrfToken = state.value.auth.csrfToken
    // A null or blank token stops here, before any earlier payment job is cancelled.
    if (csrfToken.isNullOrBlank()) {
      showMessage("登录状态已失效，请重新登录")
      return
    }
    paymentJob?.cancel()
    // The old order and QR are cleared first, so the sheet shows loading rather than stale data.
    _state.update {
      it.copy(showPayment = true, paymentLoading = true, paymentOrder = null, paymentQr = null)
    }
    paymentJob = viewModelScope.launch {
      try {
        val order = repository.createPaymentOrder(csrfToken)
        updatePayment(order)
        pollPayment(order)
      } catch (error: Exception) {
        // Cancelled by closePayment, logout or a newer order, each of which sets the state itself.
        if (!isActive) return@launch
        _state.update { it.copy(paymentLoading = false) }
        showMessage(error.userMessage("无法创建支付订单"))
      }
    }
  }

  /**
   * If the session call fails, the user is treated as signed out and the feed is stopped.
   */
  private fun refreshSession() {
    viewModelScope.launch {
      _state.update { it.copy(sessionLoading = true) }
      try {
        applyAuth(repository.session())
      } catch (error: Exception) {
        stopFeed()
        _state.update {
          it.copy(auth = AuthSession(authenticated = false), userMessage = error.userMessage("账户服务暂时不可用"))
        }
      } finally {
        _state.update { state -> state.copy(sessionLoading = false) }
      }
    }
  }

  private fun runAuthAction(action: suspend () -> AuthSession) {
    // A second action while one is loading is dropped, not queued.
    if (state.value.actionLoading) return
    _state.update { it.copy(actionLoading = true, userMessage = null) }
    viewModelScope.launch {
      try {
        applyAuth(action())
      } catch (error: Exception) {
        showMessage(error.userMessage("操作失败，请稍后重试"))
      } finally {
        // Also clears sessionLoading, which refreshSession may have set.
        _state.update { it.copy(sessionLoading = false, actionLoading = false) }
      }
    }
  }

  /**
   * Instrument rule, traced: with BTC-USDT-SWAP selected and the session allowing only
   * ETH-USDT-SWAP, the first listed instrument is chosen. With an empty list, the current one is
   * kept. The choice is saved even when it did not change.
   */
  private fun applyAuth(auth: AuthSession) {
    val allowedInstruments = auth.instruments.map { it.id }.toSet()
    val currentInstrument = state.value.selectedInstrument
    val selected = currentInstrument
      .takeIf { allowedInstruments.isEmpty() || it in allowedInstruments }
      ?: auth.instruments.firstOrNull()?.id
      ?: "ETH-USDT-SWAP"
    _state.update { current ->
      current.copy(
        auth = auth,
        selectedInstrument = selected,
        overview = if (auth.user?.canAccessDashboard == true) current.overview else null,
        userMessage = null,
      )
    }
    preferences.edit().putString(PREF_INSTRUMENT, selected).apply()
    // This restarts the feed even if one is already running for the same instrument.
    if (auth.authenticated && auth.user?.canAccessDashboard == true) startFeed() else stopFeed()
  }

  /**
   * The instrument is captured once, so a later selection change ends this job's reconnect loop.
   */
  private fun startFeed() {
    feedJob?.cancel()
    signalTracker.reset()
    alertPlayer.stop()
    val instrument = state.value.selectedInstrument
    feedJob = viewModelScope.launch {
      _state.update {
        it.copy(
          overview = null,
          feedLoading = true,
          streamStatus = StreamStatus.CONNECTING,
          connectionMessage = "正在连接 $instrument 实时数据",
        )
      }
      try {
        handleOverview(repository.overview(instrument), instrument)
      } catch (error: ApiException) {
        // On 401 or 403, this job ends, and the session check restarts or stops the feed through
        // applyAuth.
        if (error.statusCode == 401 || error.statusCode == 403) {
          refreshSession()
          return@launch
        }
        // Other API errors are shown, and the code still goes on to open the stream.
        _state.update { it.copy(connectionMessage = error.message) }
      } catch (error: Exception) {
        if (isActive) _state.update { it.copy(connectionMessage = error.userMessage("无法读取后端状态")) }
      } finally {
        // A cancelled feed leaves the state to startFeed or stopFeed, which cancelled it.
        if (isActive) _state.update { it.copy(feedLoading = false) }
      }
      // Each pass opens one stream; when it ends or fails, the status turns to reconnecting and
      // the loop waits 2.5 seconds before trying again.
      while (isActive && state.value.selectedInstrument == instrument) {
        // A new flag per connection, set only by the collector on AccessExpired.
        val accessExpired = Ref.BooleanRef()
        try {
          repository.streamOverview(instrument).collect(StreamMessageCollector(this@DashboardViewModel, instrument, accessExpired))
        } catch (error: Exception) {
          // A real cancellation leaves isActive false, so the job exits without touching state.
          if (!isActive) return@launch
          _state.update { it.copy(connectionMessage = error.userMessage("实时通道已断开")) }
        }
        // The stream ends after AccessExpired. refreshSession then restarts or stops the feed
        // through applyAuth.
        if (accessExpired.element) {
          refreshSession()
          return@launch
        }
        if (!isActive) return@launch
        _state.update {
          it.copy(
            streamStatus = StreamStatus.RECONNECTING,
            connectionMessage = "$instrument 实时通道正在重连",
          )
        }
        delay(2_500)
      }
    }
  }

  private fun handleOverview(overview: DashboardOverview, expectedInstrument: String) {
    // The status instrument is preferred over meta. A blank instrument is accepted, but a
    // different one is dropped, so a late snapshot from the previous instrument cannot overwrite
    // the current one.
    val snapshotInstrument = overview.status?.instrument ?: overview.meta.instrument
    if (snapshotInstrument.isNotBlank() && snapshotInstrument != expectedInstrument) return
    val freshSignals = signalTracker.observe(overview.signals)
    _state.update { it.copy(overview = overview) }
    // Sound plays only if enabled and at least one signal returned by observe has a source other
    // than historical_replay.
    val hasAlertableSignal = freshSignals.any { it.source != "historical_replay" }
    if (state.value.soundEnabled && hasAlertableSignal) alertPlayer.play()
  }

  /**
   * Resets the tracker and sound as well, so the next startFeed treats every signal afresh.
   */
  private fun stopFeed() {
    feedJob?.cancel()
    feedJob = null
    signalTracker.reset()
    alertPlayer.stop()
    _state.update {
      it.copy(feedLoading = false, streamStatus = StreamStatus.IDLE, connectionMessage = null)
    }
  }

  private suspend fun updatePayment(order: PaymentOrder) {
    // A QR image is fetched only when a URL is present and qrReady is set. A failed fetch is
    // ignored, and the previous QR stays shown.
    val qr = try {
      if (order.qrImageUrl != null && order.qrReady) repository.paymentQr(order.qrImageUrl) else null
    } catch (error: Exception) {
      null
    }
    _state.update {
      it.copy(
        paymentLoading = false,
        paymentOrder = order,
        paymentQr = qr ?: it.paymentQr,
      )
    }
  }

  /**
   * Polls every 2.5 seconds until the status leaves pending or the job is cancelled. Errors from
   * paymentOrder reach the caller's catch. On paid, it waits 600 ms, closes the sheet and reloads
   * the session, which may start the feed; any other final status leaves the sheet open.
   */
  private suspend fun pollPayment(initialOrder: PaymentOrder) {
    var order = initialOrder
    while (currentCoroutineContext().isActive && order.status == "pending") {
      delay(2_500)
      order = repository.paymentOrder(order.orderNumber)
      updatePayment(order)
    }
    if (order.status == "paid") {
      delay(600)
      _state.update {
        it.copy(showPayment = false)
      }
      applyAuth(repository.session())
    }
  }

  /**
   * Replaces any earlier message; only one is kept.
   */
  private fun showMessage(message: String) {
    _state.update { it.copy(userMessage = message) }
  }

  /**
   * Cancels both jobs and releases the player before the view model goes away.
   */
  override fun onCleared() {
    feedJob?.cancel()
    paymentJob?.cancel()
    alertPlayer.release()
    super.onCleared()
  }

  /**
   * Turns stream messages into state changes. AccessExpired also sets the shared flag that
   * startFeed reads once collect returns.
   */
  private class StreamMessageCollector(
    private val viewModel: DashboardViewModel,
    private val instrument: String,
    private val accessExpired: Ref.BooleanRef,
  ) : FlowCollector<StreamMessage> {
    override suspend fun emit(value: StreamMessage) {
      when (value) {
        StreamMessage.Open -> viewModel._state.update { it.copy(streamStatus = StreamStatus.CONNECTED) }
        is StreamMessage.Overview -> viewModel.handleOverview(value.value, instrument)
        is StreamMessage.AccessExpired -> {
          accessExpired.element = true
          viewModel._state.update { it.copy(connectionMessage = value.message) }
        }
        is StreamMessage.Failure -> viewModel._state.update {
          it.copy(connectionMessage = value.message)
        }
      }
    }
  }

  companion object {
    /**
     * Keys into monitor_preferences; changing them loses saved choices.
     */
    private const val PREF_INSTRUMENT = "instrument"
    private const val PREF_SOUND_ENABLED = "signal_sound_enabled"
  }
}

/**
 * Uses the throwable's message unless it is null, blank or exactly "Canceled", in which case the
 * fallback is used. For example, an empty message yields the fallback text.
 */
private fun Throwable.userMessage(fallback: String) =
    message?.takeIf(String::isNotBlank)?.takeUnless { it == "Canceled" } ?: fallback
