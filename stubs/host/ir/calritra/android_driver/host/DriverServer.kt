// Stand-in for the driver panel's server (the code calls it Laravel), which cannot be had here. It
// answers only what the app calls: HEAD on the origin, /native/app-version (the version it is given),
// /native/location, /native/push/subscription and /native/metrix/identity. It issues its own
// session cookie on a login (POST /login) with a driver from drivers.properties, answers 401 to the
// native calls without a valid one, and keeps what it was sent.
package ir.calritra.android_driver.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class DriverServer {
    /** mobile = driver id:password */
    private val drivers = Properties().apply { File("stubs/host/drivers.properties").reader().use(::load) }
    private val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Each native call the app made: its path and its JSON body (empty for a GET). */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    @Volatile
    var appVersion: String = JSONObject()
        .put("version_code", 22)
        .put("version_name", "1.7.5")
        .put("download_url", "https://driver.ride-service.example/downloads/tak30-driver.apk")
        .put("mandatory", false)
        .toString()

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun received(path: String): List<JSONObject> = received.filter { it.first == path }.map { it.second }

    /** Logs in as the panel's login form would, and gives the session cookie it set. */
    fun login(mobile: String, password: String): String? {
        val connection = URL("http://127.0.0.1:$port/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.outputStream.use { it.write("mobile=$mobile&password=$password".toByteArray()) }
        return connection.getHeaderField("Set-Cookie")?.substringBefore(';').also { connection.disconnect() }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "HEAD") return respond(exchange, 200, null)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val driver = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstNotNullOfOrNull { sessions[it.substringAfter("tak30_session=", "")] }
        when {
            path == "/login" && exchange.requestMethod == "POST" -> login(exchange, body)
            path == "/native/app-version" -> {
                received += path to JSONObject()
                respond(exchange, 200, appVersion)
            }
            !path.startsWith("/native/") -> respond(exchange, 404, null)
            driver == null -> respond(exchange, 401, """{"message":"Unauthenticated."}""")
            path == "/native/metrix/identity" && exchange.requestMethod == "GET" -> {
                received += path to JSONObject()
                respond(exchange, 200, JSONObject().put("custom_user_id", "driver-$driver").toString())
            }
            exchange.requestMethod == "POST" && path in setOf("/native/location", "/native/push/subscription") -> {
                received += path to JSONObject(body)
                respond(exchange, 200, "{}")
            }
            else -> respond(exchange, 404, null)
        }
    }

    private fun login(exchange: HttpExchange, body: String) {
        val form = body.split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val (id, password) = drivers.getProperty(form["mobile"].orEmpty(), ":").split(':', limit = 2)
        if (id.isEmpty() || password != form["password"]) return respond(exchange, 422, null)
        val token = UUID.randomUUID().toString()
        sessions[token] = id
        exchange.responseHeaders.add("Set-Cookie", "tak30_session=$token; Path=/; HttpOnly")
        exchange.responseHeaders.add("Location", "/home")
        respond(exchange, 302, null)
    }

    private fun respond(exchange: HttpExchange, status: Int, json: String?) {
        val bytes = json?.toByteArray(Charsets.UTF_8)
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }
}
