package com.solralio.observe.internal.queue

import com.solralio.observe.internal.ObserveLogger
import com.solralio.observe.internal.SdkConfig
import com.solralio.observe.internal.lows.LowBuffer
import com.solralio.observe.internal.telemetry.TelemetryBuffer
import com.solralio.observe.internal.transport.HttpTransport
import com.solralio.observe.wire.WireBatchMeta
import com.solralio.observe.wire.WireEvent
import com.solralio.observe.wire.WireEventBatch
import com.solralio.observe.wire.WireSdkInfo
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val MAX_BACKOFF_EXPONENT = 16

/** Backoff delay for the [attempt]-th consecutive failure (1-based), capped at the configured max. */
internal fun backoffFor(
    attempt: Int,
    cfg: SdkConfig,
): Long {
    val exp = (attempt - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
    // With base 500 ms, attempt 1 waits 500, attempt 3 waits 2000; the exponent cap of 16 stops
    // the shift from overflowing before the max delay applies.
    return (cfg.retryBaseDelayMs shl exp).coerceAtMost(cfg.retryMaxDelayMs)
}

/**
 * In-memory queue + batcher backed by a persisted outbox, with a retry budget
 * and backoff for transient delivery failures.
 *
 * Lifecycle:
 * - [start] loads the persisted outbox and starts the flush timer; recovered
 *   events are flushed right away.
 * - [enqueue] appends to the queue and persists the entry.
 * - [flush] delivers pending events in batches of at most [BATCH_SIZE].
 *   Only retryable failures (5xx / 408 / 429 / no response) are retried
 *   in-process; non-retryable statuses are dropped with a telemetry error.
 *   When the retry budget is exhausted, the batch leaves the in-memory queue
 *   but stays in the outbox.
 * - [destroy] stops the timer and makes a last delivery attempt.
 *
 * Concurrent flushes share the in-flight delivery.
 */
internal class EventQueue(
    private val scope: CoroutineScope,
    private val transport: HttpTransport,
    private val outbox: Outbox,
    /** Current config, read on each use. */
    private val config: () -> SdkConfig,
    private val sdkInfo: WireSdkInfo,
    private val telemetryBuffer: TelemetryBuffer,
    private val lowBuffer: LowBuffer,
    private val logger: ObserveLogger,
    /** Receives the config body returned with a batch response. */
    private val onConfigReceived: (String) -> Unit,
) {
    private val pending = ArrayDeque<Outbox.Entry>()
    private var timerJob: Job? = null

    /** In-flight delivery, shared by concurrent flush requesters. */
    private var delivery: Deferred<Unit>? = null
    private var consecutiveFailures = 0

    /**
     * Network transport gate. Events still enqueue and persist while
     * disabled, but no batch is sent until re-enabled.
     */
    var transportEnabled: Boolean = true

    /** Load the persisted outbox and start the flush timer. */
    fun start() {
        val recovered = outbox.readAll()
        // Recovered entries go ahead of anything enqueued after start, preserving outbox order.
        pending.addAll(recovered)
        timerJob =
            scope.launch {
                while (isActive) {
                    // The interval is re-read each tick, so a config change takes effect on the
                    // next wait.
                    delay(config().flushIntervalMs)
                    if (pending.isNotEmpty() || telemetryBuffer.isNotEmpty() || lowBuffer.isNotEmpty()) {
                        flush(FlushReason.Timer)
                    }
                }
            }
        // Deliver events recovered from the outbox without waiting for the
        // first timer tick.
        if (recovered.isNotEmpty()) {
            scope.launch { flush(FlushReason.Recovery) }
        }
    }

    fun enqueue(
        sessionId: String,
        event: WireEvent,
        finishedFlowName: String? = null,
    ) {
        val entry = Outbox.Entry(sessionId, event)
        pending.addLast(entry)
        outbox.append(entry)
        // Only flow names listed in the current config trigger an immediate flush. Other events
        // wait for the timer.
        if (finishedFlowName != null && finishedFlowName in config().flushOnFlowTypeFinished) {
            scope.launch { flush(FlushReason.FlowFinished) }
        }
    }

    /**
     * Deliver pending events. Concurrent requesters wait on the shared
     * in-flight delivery; a no-op while [transportEnabled] is off.
     */
    suspend fun flush(reason: FlushReason) {
        // A caller arriving mid-delivery only waits. Entries it enqueued are still sent because
        // drain re-checks pending on each pass.
        val current = delivery
        if (current != null) {
            current.await()
            return
        }
        if (!transportEnabled) return
        // LAZY start lets delivery be assigned before the body runs, so the finally that clears it
        // cannot run first and leave a finished Deferred stored, which would make every later
        // flush return without sending.
        val deferred =
            scope.async(start = CoroutineStart.LAZY) {
                try {
                    drain(reason)
                } finally {
                    delivery = null
                }
            }
        delivery = deferred
        deferred.await()
    }

    /**
     * Stop the flush timer and make one last delivery attempt.
     */
    suspend fun destroy() {
        // The timer is cancelled first so no new timer flush can start after the final attempt.
        timerJob?.cancel()
        flush(FlushReason.Destroy)
    }

    /**
     * Send batches until the queue is empty, no session is known, the
     * transport is disabled, or the retry budget is exhausted. Delivered and
     * rejected batches are removed from [pending] and the durable outbox.
     */
    private suspend fun drain(reason: FlushReason) {
        // The config is read once per drain, so version and batch settings stay fixed across its
        // retries. The retry budget is read fresh on each failure.
        val cfg = config()
        var currentReason = reason
        while (transportEnabled) {
            val telemetry = telemetryBuffer.peek()
            val lows = lowBuffer.peek()
            if (pending.isEmpty() && telemetry.isEmpty() && lows.isEmpty()) return
            // The head entry decides the batch session, and the same-session
            // entries behind it follow, up to the batch cap.
            val headSession = pending.firstOrNull()?.sessionId ?: telemetryBuffer.sessionId() ?: return
            // Filtering before take keeps other sessions' entries queued in order for later
            // passes. With 120 entries for the head session, this pass sends 50, the next 50, then
            // 20.
            val batchEntries: List<Outbox.Entry> =
                pending
                    .filter { it.sessionId == headSession }
                    .take(BATCH_SIZE)
            val batchEvents = batchEntries.map { it.event }
            val meta =
                WireBatchMeta(
                    sent = System.currentTimeMillis(),
                    transport = "native",
                    flushReason = currentReason.wire,
                    retryCount = consecutiveFailures.takeIf { it > 0 },
                    configVersion = cfg.version.ifEmpty { null },
                )
            val batch =
                WireEventBatch(
                    sessionID = headSession,
                    events = batchEvents,
                    sdk = sdkInfo,
                    lows = lows.ifEmpty { null },
                    telemetry = telemetry.ifEmpty { null },
                    meta = meta,
                )

            // Sent with the configured version, "1" when none is set.
            val result = transport.send(batch, cfg.version.ifEmpty { "1" })
            result.configBody?.let { onConfigReceived(it) }

            // 2xx: drop the batch from memory and from the outbox, then keep
            // draining.
            if (result.statusCode != null && result.statusCode in 200..299) {
                consecutiveFailures = 0
                // Removal is by entry equality, and outbox removal is by event id, so both stores
                // drop the same events.
                pending.removeAll(batchEntries.toSet())
                outbox.remove(batchEntries.map { it.event.id }.toSet())
                telemetryBuffer.removeDelivered(telemetry)
                lowBuffer.removeDelivered(lows)
                // A batch carrying only telemetry or lows ends the drain once sent, so it does not
                // loop on freshly buffered telemetry.
                if (batchEntries.isEmpty()) return
                continue
            }

            // Non-retryable delivery failures must not block the queue
            // forever: drop this batch and keep draining. Only transport
            // failures and 5xx / timeout / rate limit retain state.
            if (!isRetryable(result.statusCode)) {
                logger.warn("batch rejected with status ${result.statusCode}; dropping ${batchEntries.size} events")
                telemetryBuffer.report("error", "batch rejected status=${result.statusCode} size=${batchEntries.size}")
                pending.removeAll(batchEntries.toSet())
                outbox.remove(batchEntries.map { it.event.id }.toSet())
                telemetryBuffer.removeDelivered(telemetry)
                lowBuffer.removeDelivered(lows)
                if (batchEntries.isEmpty()) return
                continue
            }

            // Transport failure or transient HTTP response.
            val backoffMs = handleRetryableFailure(batchEntries, result.statusCode) ?: return
            delay(backoffMs)
            // After the first backoff the batch is tagged as a retry, not with the caller's
            // reason.
            currentReason = FlushReason.Backoff
        }
    }

    /**
     * A null status means no response was received.
     */
    private fun isRetryable(statusCode: Int?): Boolean =
        statusCode == null || statusCode >= 500 || statusCode == 429 || statusCode == 408

    /**
     * Charge one retry-budget unit for a transient failure. Returns the backoff
     * to sleep before the next attempt, or null when the budget is exhausted;
     * the batch is then dropped from memory but kept in the outbox.
     */
    private fun handleRetryableFailure(
        batchEntries: List<Outbox.Entry>,
        statusCode: Int?,
    ): Long? {
        val cfg = config()
        consecutiveFailures += 1
        // With retryMaxAttempts = 3, the first and second consecutive failures back off and retry,
        // and the third gives up. The counter is reset only on a 2xx.
        return if (consecutiveFailures >= cfg.retryMaxAttempts) {
            logger.debug("delivery failed (status=$statusCode), retry budget exhausted; deferring to recovery")
            // Keep the batch durable; drop it from the in-memory queue.
            pending.removeAll(batchEntries.toSet())
            null
        } else {
            val backoff = backoffFor(consecutiveFailures, cfg)
            logger.debug("delivery failed (status=$statusCode), retrying in ${backoff}ms")
            backoff
        }
    }

    private companion object {
        /** Maximum number of events per batch. */
        const val BATCH_SIZE: Int = 50
    }
}
