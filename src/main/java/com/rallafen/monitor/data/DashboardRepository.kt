/*
 * Wraps ApiClient calls for sign-in, market overview and payment orders, and turns each JSON
 * response into a model through that model's fromJson factory. Each method makes one request and
 * keeps no state beyond the client. Calls that change server state after sign-in (logout and order
 * creation) take a CSRF token that the caller must supply.
 */
package com.rallafen.monitor.data

import android.graphics.Bitmap
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

class DashboardRepository(
    private val api: ApiClient,
) {
    suspend fun session(): AuthSession {
        return AuthSession.fromJson(api.getJson("api/auth/session"))
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, so leading or trailing
     * spaces in a password still count.
     */
    suspend fun login(email: String, password: String): AuthSession {
        return AuthSession.fromJson(
            api.postJson(
                path = "api/auth/login",
                body = JSONObject()
                    .put("email", email.trim())
                    .put("password", password),
            ),
        )
    }

    suspend fun register(
        displayName: String,
        email: String,
        password: String,
    ): AuthSession {
        return AuthSession.fromJson(
            api.postJson(
                path = "api/auth/register",
                body = JSONObject()
                    .put("display_name", displayName.trim())
                    .put("email", email.trim())
                    .put("password", password),
            ),
        )
    }

    suspend fun logout(csrfToken: String) {
        api.postJson("api/auth/logout", JSONObject(), csrfToken)
    }

    suspend fun overview(instrument: String): DashboardOverview {
        // The instrument is URL-encoded before it goes into the query string, so "EUR/USD" becomes
        // "EUR%2FUSD" and characters such as "&" cannot split the query.
        val encoded = URLEncoder.encode(instrument, Charsets.UTF_8.name())
        return DashboardOverview.fromJson(api.getJson("api/overview?instrument=$encoded"))
    }

    fun streamOverview(instrument: String): Flow<StreamMessage> = api.streamOverview(instrument)

    suspend fun createPaymentOrder(csrfToken: String): PaymentOrder {
        val response = api.postJson("api/payments/orders", JSONObject(), csrfToken)
        // The order sits under the "order" key, and org.json's getJSONObject throws a
        // JSONException if that key is missing.
        return PaymentOrder.fromJson(response.getJSONObject("order"))
    }

    suspend fun paymentOrder(orderNumber: String): PaymentOrder {
        val encoded = URLEncoder.encode(orderNumber, Charsets.UTF_8.name())
        val response = api.getJson("api/payments/orders/$encoded")
        return PaymentOrder.fromJson(response.getJSONObject("order"))
    }

    /**
     * The path goes to the client unencoded, unlike the order number above.
     */
    suspend fun paymentQr(path: String): Bitmap = api.getBitmap(path)
}
