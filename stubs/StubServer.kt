// Shared plumbing of the loopback stand-in servers (ApplianceStub, SetupServiceStub): a JDK
// HttpServer on the loopback address that routes JSON requests to handlers. Not for production.
package com.alvonix.tenantphone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

/** One request as a handler sees it. */
class StubRequest(val exchange: HttpExchange, val path: List<String>, val body: JSONObject) {
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun query(name: String): String? = exchange.requestURI.rawQuery.orEmpty().split('&')
        .map { it.split('=', limit = 2) }
        .firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    /** `http://<host the client used>`, so the addresses a stub hands out match the client's. */
    val origin: String get() = "http://${header("Host")}"
}

/** An answer other than 200: the status and an error code. */
class StubError(val status: Int, val code: String) : Exception(code)

abstract class StubServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** `http://127.0.0.1:<port>` style origin of the running server. */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange -> respond(exchange) }
    }

    /** Answers one request: a JSON body for 200, or throws [StubError]. */
    protected abstract fun handle(method: String, request: StubRequest): JSONObject

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, answer) = try {
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            val path = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
            val request = StubRequest(exchange, path, if (text.isBlank()) JSONObject() else JSONObject(text))
            200 to synchronized(this) { handle(exchange.requestMethod, request) }
        } catch (error: StubError) {
            error.status to JSONObject().put("error_code", error.code)
        } catch (error: Exception) {
            400 to JSONObject().put("error_code", "bad_request").put("detail", error.toString())
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
