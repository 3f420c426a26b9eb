package com.solralio.observe.internal.transport

import com.solralio.observe.internal.ObserveLogger
import com.solralio.observe.internal.SdkConfig
import com.solralio.observe.wire.WireEventBatch
import com.solralio.observe.wire.wireJson
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs a [WireEventBatch] to the collector with `Content-Type: application/json` and an
 * optional `X-Solralio-Observe-Config` header. Uses [HttpURLConnection].
 *
 * Runs blocking I/O on [networkDispatcher] so callers on the main thread are safe.
 */
internal class HttpTransport(
    private val url: String,
    private val logger: ObserveLogger,
    private val networkDispatcher: CoroutineDispatcher,
) {
    /** @property statusCode the HTTP status, or `null` when the request itself failed (no response).
     *  @property configBody the response body when it parsed as an `SdkConfig` — present only on a
     *   200 response to a request that carried a config header. From the same POST. */
    data class Result(val statusCode: Int?, val configBody: String? = null)

    /**
     * Sends [batch] with [configVersionHeader] as the `X-Solralio-Observe-Config` value (omitted
     * when null). [Result.statusCode] is null only when the request itself fails. On a 200 with a
     * config header the response body is also parsed so the caller can use it (best-effort: a
     * body that fails to parse just leaves [Result.configBody] null). Never throws.
     */
    suspend fun send(
        batch: WireEventBatch,
        configVersionHeader: String?,
    ): Result = withContext(networkDispatcher) {
        var connection: HttpURLConnection? = null
        try {
            // Encoding happens first so the exact byte count is known for fixed-length streaming;
            // an encode failure lands in the catch and yields a null status.
            val bytes = wireJson.encodeToString(WireEventBatch.serializer(), batch).toByteArray(Charsets.UTF_8)
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (configVersionHeader != null) {
                    setRequestProperty("X-Solralio-Observe-Config", configVersionHeader)
                }
                // Sends Content-Length up front instead of buffering or chunking the body.
                setFixedLengthStreamingMode(bytes.size)
            }
            // Writing the body triggers the connection; connect or write failures surface here and
            // become a null-status result.
            connection.outputStream.use { it.write(bytes) }

            val status = connection.responseCode
            // A 200 with a config header carries the SdkConfig — read and parse it. Otherwise the
            // response (or error) stream is drained and discarded. Best-effort throughout: a body
            // that isn't a valid SdkConfig yields a null configBody, never a thrown exception.
            var configBody: String? = null
            // The body is kept only when it parses as an SdkConfig; the raw text is returned, so
            // the caller parses it again.
            if (status == HttpURLConnection.HTTP_OK && configVersionHeader != null) {
                configBody = runCatching {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }.getOrNull()?.takeIf { SdkConfig.parse(it) != null }
            } else {
                runCatching {
                    // For status 400 or above the input stream throws, so the error stream is read
                    // instead; it may be null, hence the safe call.
                    val stream = if (status >= 400) connection.errorStream else connection.inputStream
                    // Draining the body lets the underlying connection be reused; any failure here
                    // is ignored and the status is still returned.
                    stream?.use { it.readBytes() }
                }
            }
            Result(statusCode = status, configBody = configBody)
        } catch (t: Throwable) {
            logger.debug("send failed: ${t.message}")
            Result(statusCode = null)
        } finally {
            // Runs on both paths; connection is null when failure came before openConnection.
            runCatching { connection?.disconnect() }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 30_000
    }
}
