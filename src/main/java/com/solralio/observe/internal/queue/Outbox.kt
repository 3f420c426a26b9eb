package com.solralio.observe.internal.queue

import com.solralio.observe.internal.ObserveLogger
import com.solralio.observe.wire.WireEvent
import com.solralio.observe.wire.wireJson
import kotlinx.serialization.Serializable
import java.io.File
import java.io.RandomAccessFile

/**
 * Append-only JSONL outbox persisted to `cbo_outbox.jsonl` in the given directory.
 *
 * Newly captured events are written synchronously to disk on each [append]. On flush,
 * sent events are removed via a rewrite.
 */
internal class Outbox(
    directory: () -> File,
    private val logger: ObserveLogger,
) {
    private val file: File by lazy {
        val dir = directory()
        dir.mkdirs()
        File(dir, "cbo_outbox.jsonl")
    }
    // -1 lets the first append after a process restart reconcile count against the disk.
    private var count: Int = -1

    /** One outbox line: an event and the session it belongs to. */
    @Serializable
    data class Entry(val sessionId: String, val event: WireEvent)

    /** Appends an entry synchronously. */
    fun append(entry: Entry) {
        try {
            // Reconcile with the disk on the first append after attach.
            if (count < 0) count = countLines()
            // At the cap, drop the oldest entries first; if that rewrite fails, the
            // incoming entry is dropped instead.
            if (count >= MAX_ENTRIES && !compact(dropOldest = count - MAX_ENTRIES + 1)) return
            RandomAccessFile(file, "rw").use { raf ->
                // Make sure the existing content ends in a newline before appending.
                val end = raf.length()
                if (end > 0) {
                    raf.seek(end - 1)
                    // A line left without a newline by an interrupted write would otherwise fuse
                    // with the new entry and make both undecodable.
                    if (raf.read() != '\n'.code) raf.write('\n'.code)
                }
                raf.write("${wireJson.encodeToString(Entry.serializer(), entry)}\n".toByteArray(Charsets.UTF_8))
            }
            // Only counted after the write succeeds; on failure the catch leaves count as it was.
            count++
        } catch (e: Throwable) {
            logger.warn("outbox append failed: ${e.message}")
        }
    }

    fun readAll(): List<Entry> = readEntries().orEmpty()

    /** Decoded entries, or null when the file cannot be read at all. Lines that fail to
     * decode are dropped individually, so one bad line does not lose the whole backlog. */
    private fun readEntries(): List<Entry>? {
        return try {
            // A missing file is an empty outbox, not a read failure, so compact and remove still
            // proceed.
            if (!file.exists()) return emptyList()
            file.readLines()
                .filter { it.isNotBlank() }
                .mapNotNull { line ->
                    try {
                        wireJson.decodeFromString(Entry.serializer(), line)
                    } catch (_: Throwable) {
                        null
                    }
                }
        } catch (e: Throwable) {
            logger.warn("outbox read failed: ${e.message}")
            null
        }
    }

    fun remove(eventIds: Set<String>) {
        try {
            if (!file.exists()) return
            // Null means the contents are unknown (read failure): leave the disk untouched.
            val kept = readEntries()?.filterNot { it.event.id in eventIds } ?: return
            // Rewrites the whole file even when nothing matched; count is refreshed from the kept
            // list.
            writeAll(kept)
        } catch (e: Throwable) {
            logger.warn("outbox remove failed: ${e.message}")
        }
    }

    fun clear() {
        try {
            file.delete()
            // Set even if delete returned false, so count can drift below the real line count
            // until the next rewrite.
            count = 0
        } catch (e: Throwable) {
            logger.warn("outbox clear failed: ${e.message}")
        }
    }

    private fun compact(dropOldest: Int): Boolean {
        val kept = readEntries()?.drop(dropOldest) ?: return false
        return writeAll(kept)
    }

    private fun writeAll(entries: List<Entry>): Boolean {
        // Write the replacement to a sibling temp file first, then swap it in, so an
        // interrupted rewrite leaves the original file untouched.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(
            entries.joinToString(separator = "\n", postfix = if (entries.isEmpty()) "" else "\n") {
                wireJson.encodeToString(Entry.serializer(), it)
            },
        )
        // If the swap fails, the original outbox is intact and the count stays unchanged.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            logger.warn("outbox rewrite failed: could not replace existing file")
            return false
        }
        count = entries.size
        return true
    }

    /**
     * Counts non-blank lines, including ones that would fail to decode, so count can exceed what
     * readAll returns.
     */
    private fun countLines(): Int = if (file.exists()) file.readLines().count { it.isNotBlank() } else 0

    private companion object {
        /** Maximum number of entries kept; overflow drops the oldest entries. */
        const val MAX_ENTRIES = 500
    }
}
