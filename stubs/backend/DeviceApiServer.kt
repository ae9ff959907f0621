/*
 * Stand-in for the backend API, which can't be reached from here: the two device endpoints that
 * DeviceService calls, served on loopback. Run it alone with
 *   mvn -q compile exec:java -Dexec.mainClass=backend.DeviceApiServerKt -Dexec.args=8080
 * and point the app at it with -Dpocapan.api.url=http://localhost:8080
 */
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wellefen.pocapan.api.model.Device
import com.wellefen.pocapan.api.model.DeviceBody
import com.wellefen.pocapan.api.model.DeviceDeleteBody
import com.wellefen.pocapan.api.model.DeviceResponse
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class DeviceApiServer(port: Int = 0) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** A device as registered, with the auth token of the user who registered it. */
    data class Registration(val device: Device, val authToken: String)

    /** The registrations by push token. */
    val devices: MutableMap<String, Registration> = ConcurrentHashMap()

    val url: String
        get() = "http://localhost:${server.address.port}"

    init {
        // POST /devices records the device under its push token.
        server.createContext("/devices") { exchange ->
            answer(exchange) { authToken, body ->
                val device = gson.fromJson(body, DeviceBody::class.java).device
                devices[device.pushToken] = Registration(device, authToken)
                200 to gson.toJson(DeviceResponse(device))
            }
        }
        // POST /api/v1/devices/delete removes a registered device.
        server.createContext("/api/v1/devices/delete") { exchange ->
            answer(exchange) { _, body ->
                val request = gson.fromJson(body, DeviceDeleteBody::class.java)
                if (devices.remove(request.pushToken) == null) 404 to error("unknown device") else 204 to ""
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /**
     * Refuses a request that isn't a POST or has no bearer token, else answers with the code and
     * body that handle gives for the token and request body; a body that doesn't parse is a bad
     * request.
     */
    private fun answer(exchange: HttpExchange, handle: (String, String) -> Pair<Int, String>) {
        val token = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        val (code, body) = when {
            exchange.requestMethod != "POST" -> 405 to error("method not allowed")
            token.isNullOrBlank() -> 401 to error("unauthorized")
            else -> try {
                handle(token, exchange.requestBody.reader().readText())
            } catch (e: RuntimeException) {
                400 to error("bad request: ${e.message}")
            }
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun error(message: String) = gson.toJson(mapOf("error" to message))
}

fun main(args: Array<String>) {
    val server = DeviceApiServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Device API stand-in at ${server.url}")
}
