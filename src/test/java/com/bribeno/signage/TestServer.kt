package com.bribeno.signage

import java.net.InetAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The HTTP server the tests control, at the address the build gives the app as its server URL
 * (`signage.serverUrl`). Each test sets the answers of the paths it uses with [on]; every request
 * is kept in [requests].
 */
object TestServer {
    private val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl!!.encodedPath
                return synchronized(routes) { routes[path] }?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.SERVER_URL).port)
    }

    val url: String get() = server.url("/").toString().trimEnd('/')

    /** Clears the routes and the recorded requests. */
    fun reset() {
        synchronized(routes) { routes.clear() }
        requests.clear()
    }

    fun on(path: String, answer: (RecordedRequest) -> MockResponse) {
        synchronized(routes) { routes[path] = answer }
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    fun requestsTo(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }
}
