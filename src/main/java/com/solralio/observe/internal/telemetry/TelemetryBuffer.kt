package com.solralio.observe.internal.telemetry

import com.solralio.observe.internal.Uuid
import com.solralio.observe.wire.WireTelemetryEntry

/**
 * The SDK's own diagnostics. `report` queues a debug or error entry for the next batch;
 * `peek` returns up to [MAX_PER_BATCH] entries; `removeDelivered` drops only what was actually
 * sent so entries reported mid-flight are not lost.
 *
 * The buffer is bounded ([MAX_BUFFERED]) and deduplicated by message: a tight loop re-reporting
 * an error costs one slot, not unbounded queue growth.
 */
internal class TelemetryBuffer(
    /** Whether recording is on. While off nothing is kept. */
    private val enabled: () -> Boolean,
    /** The session an entry is attributed to; read fresh at each call. */
    private val currentSessionId: () -> String?,
) {
    /**
     * Oldest first; a deque keeps insertion order so peek hands out the earliest entries and
     * removal by id works anywhere in it.
     */
    private val entries = ArrayDeque<WireTelemetryEntry>()
    /** Level-and-message keys already reported — same message reported repeatedly keeps one entry. */
    private val seenMessages = HashSet<String>()

    /** Queues an entry. No-op when recording is off, the message was already reported, or the
     *  buffer is at [MAX_BUFFERED]. Never throws. */
    fun report(level: String, message: String) {
        if (!enabled()) return                    // recording off → nothing kept
        // Checked before dedup, so once 100 entries wait even a new message is dropped until a
        // delivery frees room.
        if (entries.size >= MAX_BUFFERED) return
        val boundedMessage = message.take(MAX_MESSAGE_LENGTH)
        // The key uses the truncated text, so two messages sharing their first 512 characters
        // count as one. Keys are never removed, so a message is kept only once even after it was
        // delivered.
        if (!seenMessages.add("$level:$boundedMessage")) return
        entries.addLast(WireTelemetryEntry(Uuid.v7(), level, boundedMessage, System.currentTimeMillis()))
    }

    /** Whether there is anything to drain. */
    fun isNotEmpty(): Boolean = entries.isNotEmpty()

    /** The session the next batch's telemetry is attributed to. */
    fun sessionId(): String? = currentSessionId()

    /** Up to [MAX_PER_BATCH] entries for the next `EventBatch`, oldest first. Does not remove them. */
    fun peek(): List<WireTelemetryEntry> = entries.take(MAX_PER_BATCH)

    /** Drops the entries that made it into [delivered] (by id). Entries reported since [peek] are
     *  left untouched. */
    fun removeDelivered(delivered: List<WireTelemetryEntry>) {
        // Matching by id, not position, keeps entries that arrived after peek even if the deque
        // changed meanwhile.
        val deliveredIds = delivered.mapTo(HashSet()) { it.id }
        entries.removeAll { it.id in deliveredIds }
    }

    private companion object {
        /** Bound on buffered entries. */
        const val MAX_BUFFERED = 100
        /** Max entries per `EventBatch`. */
        const val MAX_PER_BATCH = 50
        /** Per-entry message cap. */
        const val MAX_MESSAGE_LENGTH = 512
    }
}
