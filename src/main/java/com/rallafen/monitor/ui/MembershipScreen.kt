/*
 * Holds the membership paywall and the payment dialog. Both only render AppUiState. Buying,
 * reopening the order, signing out and closing are passed to the view model, and the dialog
 * switches between a spinner and the QR bitmap as paymentLoading and paymentQr change. Nullable
 * user fields show as empty text or "--".
 */
package com.rallafen.monitor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.rallafen.monitor.ui.theme.terminalMuted

/**
 * The paywall for a signed-in user without dashboard access: the account, the plan and its
 * purchase.
 */
@Composable
fun MembershipScreen(state: AppUiState, viewModel: DashboardViewModel) {
    // MonitorApp also sends a null user here, because only canAccessDashboard == true leads to the
    // dashboard, so every user field below has a fallback.
    val user = state.auth.user
    val plan = state.auth.plan
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(user?.displayName.orEmpty(), style = MaterialTheme.typography.headlineSmall)
        Text(user?.email.orEmpty(), color = terminalMuted)
        Text("会员状态：${user?.accessState ?: "--"}")
        Text("到期时间：${formatTime(user?.accessExpiresAtMs)}")
        Panel {
            Text(plan.name, style = MaterialTheme.typography.titleMedium)
            Text("时长：${plan.duration}", color = terminalMuted)
            // A null price shows as "¥--".
            Text("价格：¥${plan.priceCny ?: "--"}")
        }
        // The buy button exists only when the plan reports payment as available.
        if (plan.paymentAvailable) {
            Button(onClick = viewModel::createPaymentOrder, modifier = Modifier.fillMaxWidth()) {
                Text("购买会员")
            }
        }
        // The order stays in state after the dialog closes, so it can be reopened here.
        if (state.paymentOrder != null) {
            OutlinedButton(onClick = viewModel::openPayment, modifier = Modifier.fillMaxWidth()) {
                Text("查看支付订单")
            }
        }
        // Only sign-out is disabled during actionLoading; the payment buttons stay enabled.
        OutlinedButton(onClick = viewModel::logout, enabled = !state.actionLoading, modifier = Modifier.fillMaxWidth()) {
            Text("退出登录")
        }
    }
}

@Composable
fun PaymentDialog(state: AppUiState, onClose: () -> Unit) {
    val order = state.paymentOrder
    val qr = state.paymentQr
    // Tapping outside the dialog and tapping the close button both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        title = { Text("扫码支付") },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Without an order, only the loading or QR area is shown.
                if (order != null) {
                    Text("金额：¥${order.amountCny}")
                    Text("订单号：${order.orderNumber}", color = terminalMuted)
                    Text("状态：${order.status}")
                    Text("有效期至：${formatTime(order.expiresAtMs)}", color = terminalMuted)
                }
                when {
                    // Loading is checked before the QR, so a reload shows the spinner even when a
                    // QR is already present. With neither, nothing is drawn below the details.
                    state.paymentLoading -> CircularProgressIndicator()
                    // asImageBitmap wraps the Android Bitmap for Compose, and the image is drawn
                    // at a fixed 200 dp square.
                    qr != null -> Image(qr.asImageBitmap(), contentDescription = "支付二维码", modifier = Modifier.size(200.dp))
                }
            }
        }
    )
}
