/*
 * Three suspend helpers follow one path. request() builds a Request against baseUrl, call() runs
 * it off the main thread and returns the body bytes, and each helper then parses those bytes as
 * JSON or as a bitmap. streamOverview opens a server-sent-events connection instead. It uses a
 * client cloned from the plain one, so it shares the same cookie jar and therefore the same
 * session. errorText is the single place where a failed answer becomes readable text, for both the
 * ApiException path and the stream's failure messages.
 */
package com.rallafen.monitor.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

/**
 * The backend's HTTP client. Paths are relative to baseUrl, and the session cookie is kept in
 * memory between calls. A non-2xx answer throws ApiException with the backend's error text.
 */
class ApiClient(baseUrl: String) {
    /**
     * toHttpUrl throws IllegalArgumentException on a malformed URL, so a bad backend_url fails as
     * soon as the client is constructed.
     */
    private val baseUrl = baseUrl.toHttpUrl()
    private val client = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            // Cookies are keyed by name only, so a later cookie with the same name replaces the
            // earlier one whatever its domain or path. Entries are only added or replaced, never
            // removed.
            private val cookies = mutableMapOf<String, Cookie>()

            // Both the plain and the streaming client call the jar from OkHttp's threads, so both
            // methods lock on the jar object.
            @Synchronized
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // this.cookies is the map; the bare cookies is the parameter list, which shadows
                // it.
                cookies.forEach { this.cookies[it.name] = it }
            }

            @Synchronized
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.values.filter { it.matches(url) }
        })
        .build()

    // The stream stays open between events, so it has no read timeout.
    private val streamClient = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    /**
     * The whole body is read into memory and decoded as UTF-8. A body that is not a JSON object
     * makes JSONObject throw JSONException.
     */
    suspend fun getJson(path: String): JSONObject = JSONObject(String(call(request(path).build())))

    suspend fun postJson(path: String, body: JSONObject, csrfToken: String? = null): JSONObject {
        val request = request(path).post(body.toString().toRequestBody("application/json".toMediaType()))
        // header() replaces any earlier value, so at most one token is sent, and none when
        // csrfToken is null.
        csrfToken?.let { request.header(CSRF_HEADER, it) }
        return JSONObject(String(call(request.build())))
    }

    suspend fun getBitmap(path: String): Bitmap {
        val bytes = call(request(path).build())
        // decodeByteArray returns null for bytes it cannot decode; that null becomes an
        // IOException instead of reaching callers.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("二维码图片无法读取")
    }

    /**
     * Emits Open once connected and Overview for each snapshot event; a 401/403 answer gives
     * AccessExpired and any other failure Failure. The flow ends with the stream.
     */
    fun streamOverview(instrument: String): Flow<StreamMessage> = callbackFlow {
        // resolve returns null only for a malformed reference, which this fixed relative path is
        // not. newBuilder percent-encodes the instrument query value.
        val url = baseUrl.resolve("api/overview/stream")!!.newBuilder()
            .addQueryParameter("instrument", instrument)
            .build()
        // The callbacks run on OkHttp threads, so they use trySend, which never suspends. A
        // message the channel cannot take is dropped.
        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                trySend(StreamMessage.Open)
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Events with any other type, or with no type, are ignored.
                if (type == "snapshot") trySend(StreamMessage.Overview(DashboardOverview.fromJson(JSONObject(data))))
            }

            override fun onClosed(eventSource: EventSource) {
                // A normal end of the stream closes the channel, which completes the flow.
                close()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                // response is null when no HTTP answer arrived, such as a network error, and then
                // t's message is used. For example, a 401 with body {"error":"x"} gives
                // AccessExpired("x"), while a 500 without JSON gives Failure("HTTP 500").
                val code = response?.code
                trySend(
                    when {
                        code == 401 || code == 403 -> StreamMessage.AccessExpired(errorText(response))
                        response != null -> StreamMessage.Failure(errorText(response))
                        else -> StreamMessage.Failure(t?.message ?: "实时通道已断开")
                    },
                )
                // Closing right after the single message ends the flow, so a collector sees
                // exactly one failure message per stream.
                close()
            }
        }
        val source = EventSources.createFactory(streamClient).newEventSource(Request.Builder().url(url).build(), listener)
        // awaitClose keeps the producer suspended until the channel closes or the collector
        // cancels, and then cancels the EventSource to release the connection.
        awaitClose { source.cancel() }
    }

    private fun request(path: String) = Request.Builder().url(baseUrl.resolve(path)!!)

    // Blocking I/O runs on the IO dispatcher.
    private suspend fun call(request: Request): ByteArray = withContext(Dispatchers.IO) {
        // use closes the response on every path, including the throw below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, errorText(response))
            // The body has to be read inside use, because it cannot be read once the response is
            // closed.
            response.body!!.bytes()
        }
    }

    /**
     * Any failure, whether no body, non-JSON or no error key, falls back to the status, so an HTML
     * 502 page becomes "HTTP 502". Reading the body consumes it, so this can only be called once
     * per response.
     */
    private fun errorText(response: Response): String =
        runCatching { JSONObject(response.body!!.string()).getString("error") }.getOrDefault("HTTP ${response.code}")

    private companion object {
        const val CSRF_HEADER = "X-CSRF-Token"
    }
}
