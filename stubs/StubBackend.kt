/*
 * Stand-in for the app's backend, a server that can't be had here: an HTTP server on the JDK's own
 * com.sun.net.httpserver with org.json, serving only what ApiClient and DashboardRepository call.
 * Accounts and sessions are held in memory; each instrument's overview is what a test publishes,
 * sent plainly and as a server-sent event stream. Payments are a billing stand-in: an order stays
 * unpaid unless a test calls markPaid. Runs on its own with main(), on port 8787 unless one is given.
 */
package com.rallafen.monitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(private val port: Int = 8787) {
    private class User(val id: Long, val displayName: String, val email: String, val password: String) {
        @Volatile var accessExpiresAtMs: Long? = null
    }

    private class Session(val token: String, val user: User, val csrfToken: String)

    private class Order(val number: String, val user: User, val expiresAtMs: Long) {
        @Volatile var paidAtMs = 0L
    }

    private class Stream(val user: User, val instrument: String) {
        val updates = LinkedBlockingQueue<String>()
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val orders = ConcurrentHashMap<String, Order>()
    private val overviews = ConcurrentHashMap<String, JSONObject>()
    private val streams = CopyOnWriteArrayList<Stream>()
    private val ids = AtomicLong()
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/", ::handle)
            start()
        }
    }

    fun stop() {
        streams.forEach { it.updates.put(END) }
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdownNow()
    }

    /**
     * A test's own call: the instrument's state (status, signals, historical_signals, events).
     * Open streams of that instrument get it at once.
     */
    fun publish(instrument: String, state: JSONObject) {
        overviews[instrument] = state
        streams.filter { it.instrument == instrument }.forEach { it.updates.put(overview(instrument).toString()) }
    }

    /**
     * A test's own call, the only way an order is paid: its user gets one more month of access.
     */
    fun markPaid(orderNumber: String) {
        val order = orders.getValue(orderNumber)
        val now = System.currentTimeMillis()
        val from = maxOf(now, order.user.accessExpiresAtMs ?: 0L)
        order.user.accessExpiresAtMs = Instant.ofEpochMilli(from).atZone(ZoneId.systemDefault()).plusMonths(1).toInstant().toEpochMilli()
        order.paidAtMs = now
    }

    /**
     * A test's own call: the user's access ends now, and that user's streams are closed.
     */
    fun endAccess(email: String) {
        val user = users.getValue(email)
        user.accessExpiresAtMs = System.currentTimeMillis()
        streams.filter { it.user == user }.forEach { it.updates.put(END) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimStart('/')
            val session = exchange.requestHeaders.getFirst("Cookie")?.split(";")
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("session=") }
                ?.let { sessions[it.removePrefix("session=")] }
            val post = exchange.requestMethod == "POST"
            val body = if (post) JSONObject(String(exchange.requestBody.readBytes())) else JSONObject()
            // Posts that change a session's state carry its CSRF token.
            if (post && path != "api/auth/login" && path != "api/auth/register" &&
                (session == null || exchange.requestHeaders.getFirst("X-CSRF-Token") != session.csrfToken)
            ) throw Refusal(403, "请求校验失败，请重新登录")
            when {
                path == "api/auth/session" -> send(exchange, sessionJson(session))
                path == "api/auth/register" && post -> {
                    val email = body.optString("email").trim()
                    val password = body.optString("password")
                    if (email.isEmpty() || password.isEmpty()) throw Refusal(400, "请填写邮箱和密码")
                    val user = User(ids.incrementAndGet(), body.optString("display_name"), email, password)
                    if (users.putIfAbsent(email, user) != null) throw Refusal(409, "该邮箱已注册")
                    signIn(exchange, user)
                }
                path == "api/auth/login" && post -> {
                    val user = users[body.optString("email").trim()]
                    if (user == null || user.password != body.optString("password")) throw Refusal(401, "邮箱或密码错误")
                    signIn(exchange, user)
                }
                path == "api/auth/logout" && post -> {
                    sessions.remove(session!!.token)
                    send(exchange, JSONObject().put("ok", true))
                }
                path == "api/overview" -> {
                    member(session)
                    send(exchange, overview(instrument(exchange)))
                }
                path == "api/overview/stream" -> stream(exchange, member(session), instrument(exchange))
                path == "api/payments/orders" && post -> {
                    val number = "MO${System.currentTimeMillis()}${ids.incrementAndGet()}"
                    val order = Order(number, session!!.user, System.currentTimeMillis() + ORDER_LIFETIME_MS)
                    orders[number] = order
                    send(exchange, JSONObject().put("order", orderJson(order)))
                }
                path.startsWith("api/payments/orders/") -> {
                    val number = path.removePrefix("api/payments/orders/").removeSuffix("/qr")
                    val order = orders[number]?.takeIf { it.user == session?.user } ?: throw Refusal(404, "订单不存在")
                    if (path.endsWith("/qr")) send(exchange, 200, "image/png", qrImage()) else send(exchange, JSONObject().put("order", orderJson(order)))
                }
                else -> throw Refusal(404, "接口不存在")
            }
        } catch (refusal: Refusal) {
            send(exchange, JSONObject().put("error", refusal.message), refusal.status)
        }
    }

    private fun signIn(exchange: HttpExchange, user: User) {
        val session = Session(UUID.randomUUID().toString(), user, UUID.randomUUID().toString())
        sessions[session.token] = session
        exchange.responseHeaders.add("Set-Cookie", "session=${session.token}; Path=/; HttpOnly")
        send(exchange, sessionJson(session))
    }

    private fun hasAccess(user: User) = (user.accessExpiresAtMs ?: 0L) > System.currentTimeMillis()

    private fun member(session: Session?): User {
        val user = session?.user ?: throw Refusal(401, "请先登录")
        if (!hasAccess(user)) throw Refusal(403, "会员已到期，请续费")
        return user
    }

    private fun instrument(exchange: HttpExchange): String {
        val instrument = exchange.requestURI.rawQuery.orEmpty().split("&")
            .firstOrNull { it.startsWith("instrument=") }
            ?.let { URLDecoder.decode(it.removePrefix("instrument="), Charsets.UTF_8) }
        return instrument?.takeIf { it in INSTRUMENTS } ?: throw Refusal(404, "未知品种")
    }

    private fun sessionJson(session: Session?): JSONObject {
        val json = JSONObject()
            .put("authenticated", session != null)
            .put(
                "plan",
                JSONObject().put("code", "monthly").put("name", "月度会员").put("duration", "1个自然月")
                    .put("price_cny", PRICE_CNY).put("payment_available", true),
            )
        val user = session?.user ?: return json
        return json.put("csrf_token", session.csrfToken)
            .put(
                "user",
                JSONObject().put("id", user.id).put("email", user.email).put("display_name", user.displayName)
                    .put("role", "member").put("is_super_admin", false)
                    .put("access_state", if (hasAccess(user)) "active" else "expired")
                    .put("access_expires_at_ms", user.accessExpiresAtMs ?: JSONObject.NULL)
                    .put("can_access_dashboard", hasAccess(user)),
            )
            .put(
                "instruments",
                JSONArray(INSTRUMENTS.map {
                    JSONObject().put("id", it).put("base_asset", it.substringBefore('-')).put("quote_asset", "USDT")
                        .put("source_available", true)
                }),
            )
    }

    private fun overview(instrument: String): JSONObject {
        val json = JSONObject(overviews[instrument]?.toString() ?: "{}")
        val status = json.optJSONObject("status")
        val now = System.currentTimeMillis()
        return json.put(
            "meta",
            JSONObject().put("dashboard_version", "stub").put("instrument", instrument).put("server_ts_ms", now)
                .put("status_age_ms", status?.let { now - it.optLong("generated_ts_ms") } ?: JSONObject.NULL)
                .put("source_available", status != null),
        )
    }

    private fun orderJson(order: Order): JSONObject {
        val status = when {
            order.paidAtMs > 0 -> "paid"
            System.currentTimeMillis() > order.expiresAtMs -> "expired"
            else -> "pending"
        }
        return JSONObject().put("out_trade_no", order.number).put("amount_cny", PRICE_CNY).put("status", status)
            .put("expires_at_ms", order.expiresAtMs).put("paid_at_ms", order.paidAtMs).put("qr_ready", true)
            .put("qr_image_url", "api/payments/orders/${order.number}/qr")
    }

    // Sends a snapshot on open and each published one, until the stream is ended or the app leaves.
    private fun stream(exchange: HttpExchange, user: User, instrument: String) {
        val stream = Stream(user, instrument)
        streams += stream
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        try {
            var data = overview(instrument).toString()
            while (data != END) {
                exchange.responseBody.write("event: snapshot\ndata: $data\n\n".toByteArray())
                exchange.responseBody.flush()
                data = stream.updates.take()
            }
        } catch (left: IOException) {
            // The app closed the stream.
        } finally {
            streams -= stream
            exchange.close()
        }
    }

    // The payment QR is a plain placeholder: a dark square on white.
    private fun qrImage(): ByteArray {
        val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 120, 120)
            color = Color.BLACK
            fillRect(20, 20, 80, 80)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, json: JSONObject, status: Int = 200) =
        send(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PRICE_CNY = "29.90"
        val INSTRUMENTS = listOf("ETH-USDT-SWAP", "BTC-USDT-SWAP")
        private const val ORDER_LIFETIME_MS = 15 * 60_000L
        private const val END = ""

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 8787
            StubBackend(port).start()
            println("Stand-in backend on http://127.0.0.1:$port/")
        }
    }
}
