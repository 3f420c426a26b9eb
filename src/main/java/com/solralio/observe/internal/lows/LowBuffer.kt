package com.solralio.observe.internal.lows

import com.solralio.observe.wire.WireLowEvent

/**
 * FIFO buffer for low-severity events detected by the SDK.
 *
 * Holds at most [MAX_BUFFERED] events; further reports are dropped until delivered
 * events are removed.
 */
internal class LowBuffer(
    private val enabled: () -> Boolean,
    private val currentSessionId: () -> String?,
) {
    /**
     * Oldest events sit at the head; peek and removeDelivered both work from there.
     */
    private val entries = ArrayDeque<WireLowEvent>()

    /** Enqueue a low-severity event, unless disabled or the buffer is full. */
    fun report(low: WireLowEvent) {
        if (!enabled()) return
        // At 200 pending events new reports are dropped rather than evicting older ones, so the
        // oldest undelivered events survive.
        if (entries.size >= MAX_BUFFERED) return
        entries.addLast(low)
    }

    /** True when there is at least one pending low event. */
    fun isNotEmpty(): Boolean = entries.isNotEmpty()

    /** Session the buffered events are sent under, or null when none is active. */
    fun sessionId(): String? = currentSessionId()

    /** The oldest pending events, at most [MAX_PER_BATCH], without removing them. */
    fun peek(): List<WireLowEvent> = entries.take(MAX_PER_BATCH)

    /** Removes as many events from the head as [delivered] holds (the batch returned by [peek]). */
    fun removeDelivered(delivered: List<WireLowEvent>) {
        // Removal goes by count, not identity: it relies on the head still holding exactly the
        // peeked batch, which holds because report only appends at the tail.
        repeat(delivered.size) { entries.removeFirst() }
    }

    private companion object {
        /**
         * Twice the batch size, so a full buffer drains in two deliveries of 100.
         */
        const val MAX_BUFFERED = 200
        const val MAX_PER_BATCH = 100
    }
}
