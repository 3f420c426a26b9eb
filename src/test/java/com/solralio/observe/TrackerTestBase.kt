package com.solralio.observe

import android.app.Application
import com.solralio.observe.internal.ObservePrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A collector on loopback that records each request; it answers [status] with the body [reply]. */
class TestCollector : AutoCloseable {
    class Request(val configHeader: String?, val batch: JsonObject)

    /**
     * The server's thread adds while the test thread reads; status and reply are read on that
     * thread too.
     */
    val requests = CopyOnWriteArrayList<Request>()
    @Volatile var status = 200
    @Volatile var reply = ""

    /**
     * Port 0 takes a free port; only loopback can connect.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A prefix: every request under this path is recorded.
        createContext("/v1/observe/events/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val header = exchange.requestHeaders.getFirst("X-Solralio-Observe-Config")
            requests += Request(header, Json.parseToJsonElement(body).jsonObject)
            val bytes = reply.toByteArray()
            // -1 sends no body at all; a length of 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun batches(): List<JsonObject> = requests.map { it.batch }

    fun events(): List<JsonObject> = batches().flatMap { it.list("events") }

    fun lows(): List<JsonObject> = batches().flatMap { it.list("lows") }

    /** Waits for the event named [name] and returns it. */
    fun awaitEvent(name: String): JsonObject = await { events().lastOrNull { it.text("name") == name } }

    /** Waits for the batch that holds the event named [name] and returns it. */
    fun awaitBatchWith(name: String): JsonObject =
        await { batches().lastOrNull { batch -> batch.list("events").any { it.text("name") == name } } }

    override fun close() = server.stop(0)
}

/** Polls [probe] until it gives a value, for at most ten seconds. */
fun <T : Any> await(probe: () -> T?): T {
    // Ten seconds, probing every 20 ms.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        probe()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("nothing arrived in time")
}

fun JsonElement.obj(key: String): JsonObject = jsonObject.getValue(key).jsonObject

/**
 * Null when the key is missing; a missing list reads as empty.
 */
fun JsonElement.text(key: String): String? = jsonObject[key]?.jsonPrimitive?.content

fun JsonElement.list(key: String): List<JsonObject> = jsonObject[key]?.jsonArray?.map { it.jsonObject }.orEmpty()

/** Reads a private field, for the state that the platform would otherwise hand on. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * Runs the SDK as an app does, through [SolralioObserve.init], against a [TestCollector]. A stored
 * remote config sets a long flush interval, so that batches go out when a test asks for them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TrackerTestBase {
    val app: Application by lazy { RuntimeEnvironment.getApplication() }
    val collector = TestCollector()

    fun options() = ObserveOptions(projectId = "project-1", apiBaseUrl = collector.url)

    fun init(options: ObserveOptions = options()): ObserveTracker {
        // A config stored earlier, such as a collector reply, is kept so the next init uses it.
        ObservePrefs(app).sdkConfigJson = ObservePrefs(app).sdkConfigJson ?: """{"flushIntervalMs":60000}"""
        return SolralioObserve.init(app, options)!!
    }

    @After
    fun tearDown() {
        // Destroy first, so the next test starts without a tracker.
        SolralioObserve.destroy()
        collector.close()
    }
}
