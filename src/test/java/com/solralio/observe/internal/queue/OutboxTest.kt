/*
 * Exercises Outbox against a JUnit temporary folder: how it caps entries and how it copes with a
 * damaged file.
 */
package com.solralio.observe.internal.queue

import com.solralio.observe.internal.ObserveLogger
import com.solralio.observe.wire.WireEvent
import com.solralio.observe.wire.wireJson
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Lazy because folder.root only exists once the rule has set up the folder before the test.
     */
    private val outbox by lazy { Outbox({ folder.root }, ObserveLogger(false)) }

    private fun entry(n: Int) =
        Outbox.Entry("s", WireEvent(id = "e$n", timestamp = 0, seq = n.toLong(), name = "n", data = JsonObject(emptyMap())))

    @Test
    fun capDropsTheOldestEntries() {
        // 501 appends against a cap of 500 evict the oldest, so e0 is gone and the order is kept.
        repeat(501) { outbox.append(entry(it)) }
        val ids = outbox.readAll().map { it.event.id }
        assertEquals(500, ids.size)
        assertEquals("e1", ids.first())
        assertEquals("e500", ids.last())
    }

    @Test
    fun undecodableLineIsSkippedAndAnUnterminatedLastLineKept() {
        outbox.append(entry(0))
        // The outbox stores one encoded entry per line in this file.
        val file = File(folder.root, "cbo_outbox.jsonl")
        file.appendText("{not an entry\n")
        // entry(1) is written with no trailing newline. The next append must still give e1 and e2
        // separate lines, and readAll skips the garbage line.
        file.appendText(wireJson.encodeToString(Outbox.Entry.serializer(), entry(1)))
        outbox.append(entry(2))
        assertEquals(listOf("e0", "e1", "e2"), outbox.readAll().map { it.event.id })
    }
}
