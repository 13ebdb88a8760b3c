package com.selnotra.app.license

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A test's own server on 127.0.0.1: each route answers with a fixed status and JSON body. */
class RefusingServer(private val routes: Map<String, Pair<Int, String>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            val (status, body) = routes.entries.firstOrNull { ex.requestURI.path.matches(Regex("/v1" + it.key)) }?.value
                ?: (404 to """{"error":"not_found"}""")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    override fun close() = server.stop(0)
}

/** The lease store as the program's preferences keep it: "" for a name never saved. */
class MemoryLeaseStore : LeaseStore {
    val values = HashMap<String, String>()
    override fun loadLicenseValue(name: String) = values[name].orEmpty()
    override fun saveLicenseValue(name: String, value: String) { values[name] = value }
}

class TestBinding : DeviceBinding {
    override fun deviceIdentifier() = "check-value"
    override fun monotonicMs() = 1_000L
    override fun bootId() = "boot"
    override val keys = MemoryDeviceKeyStore()
    override val platform = "LINUX"
}
