/*
 * Checks the SDK's internal rules one at a time, each against its real class: how SdkConfig.parse
 * treats each field and clamps it, the retry backoff curve, the dedupe, caps and batches of the
 * telemetry and low-event buffers, the layout of a v7 UUID, and how a failing device-info probe is
 * handled. The buffer tests chain peek and removeDelivered, so each assertion depends on the state
 * the earlier calls left behind.
 */
package com.solralio.observe.internal

import com.solralio.observe.internal.lows.LowBuffer
import com.solralio.observe.internal.queue.backoffFor
import com.solralio.observe.internal.telemetry.TelemetryBuffer
import com.solralio.observe.wire.WireLowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun sdkConfigFallsBackPerFieldAndClamps() {
        // A bad field falls back to its own default without discarding the rest. Here 50 is raised
        // to 200, the string "90000" is not read as a number, 1.9e3 becomes 1900, the number 3
        // still counts as true for lows, and 25 flow types are cut to 20. The unknown key is
        // ignored.
        val config = SdkConfig.parse(
            """{"flushIntervalMs":50,"sessionInactivityMs":"90000","deviceInfoCollectorTimeoutMs":1.9e3,
               "telemetry":"false","lows":3,"flushOnFlowTypeFinished":[${(1..25).joinToString { "\"f$it\"" }}],
               "unknown":{}}""",
        )!!
        assertEquals(200L, config.flushIntervalMs)
        assertEquals(SdkConfig.DEFAULT.sessionInactivityMs, config.sessionInactivityMs)
        assertEquals(1900L, config.deviceInfoCollectorTimeoutMs)
        assertFalse(config.telemetry)
        assertTrue(config.lows)
        assertEquals(20, config.flushOnFlowTypeFinished.size)
        assertEquals("", config.version)
        // The upper clamp applies as well: 1e12 is lowered to 86_400_000.
        assertEquals(86_400_000L, SdkConfig.parse("""{"sessionInactivityMs":1e12}""")!!.sessionInactivityMs)
    }

    @Test
    fun sdkConfigReadsTheRetryObject() {
        val absent = SdkConfig.parse("{}")!!
        // With no retry object, the values are one attempt and no delays.
        assertEquals(Triple(1, 0L, 0L), Triple(absent.retryMaxAttempts, absent.retryBaseDelayMs, absent.retryMaxDelayMs))
        val given = SdkConfig.parse("""{"retry":{"maxAttempts":50,"baseDelayMs":500}}""")!!
        // A maxAttempts of 50 is clamped to 10. The absent maxDelayMs stays 0 and does not inherit
        // baseDelayMs.
        assertEquals(Triple(10, 500L, 0L), Triple(given.retryMaxAttempts, given.retryBaseDelayMs, given.retryMaxDelayMs))
        assertEquals(1, SdkConfig.parse("""{"retry":{}}""")!!.retryMaxAttempts)
    }

    @Test
    fun sdkConfigRejectsABodyThatIsNoObject() {
        // A top-level array, a top-level number or malformed JSON each give null, not a default
        // config.
        assertNull(SdkConfig.parse("[1]"))
        assertNull(SdkConfig.parse("42"))
        assertNull(SdkConfig.parse("{not json"))
    }

    @Test
    fun backoffDoublesUpToTheMax() {
        val config = SdkConfig(retryBaseDelayMs = 500, retryMaxDelayMs = 10_000)
        // The delay is base × 2^(attempt−1), capped at the max. Attempt 10 would be 500 × 512 =
        // 256,000, so it is cut to 10,000.
        assertEquals(listOf(500L, 1000L, 2000L, 10_000L), listOf(1, 2, 3, 10).map { backoffFor(it, config) })
        // Even for attempt 1000 with no effective max, the result is 65,536 = 2^16, so the
        // doubling is expected to stop there.
        assertEquals(65_536L, backoffFor(1_000, config.copy(retryBaseDelayMs = 1, retryMaxDelayMs = Long.MAX_VALUE)))
    }

    @Test
    fun telemetryIsDedupedCappedAndDeliveredByBatch() {
        // The first lambda gates reporting; with false, as in off below, nothing is kept.
        val buffer = TelemetryBuffer({ true }, { "s" })
        buffer.report("error", "same")
        buffer.report("error", "same")
        buffer.report("info", "same")
        assertEquals(listOf("error", "info"), buffer.peek().map { it.level })
        // These 152 entries are held at 100: "same" twice, then m0 to m97. Later reports are
        // dropped, and peek hands out 50 at a time.
        repeat(150) { buffer.report("info", "m$it") }
        val first = buffer.peek()
        assertEquals(50, first.size)
        buffer.removeDelivered(first)
        val second = buffer.peek()
        assertEquals("m97", second.last().message)
        buffer.report("error", "late")
        // This "same" error was already delivered, yet it is still dropped. The dedupe outlives
        // delivery, while "late" fits under the cap.
        buffer.report("error", "same")
        buffer.removeDelivered(second)
        assertEquals(listOf("late"), buffer.peek().map { it.message })

        val off = TelemetryBuffer({ false }, { "s" })
        off.report("error", "x")
        assertFalse(off.isNotEmpty())
    }

    @Test
    fun lowBufferKeepsTheOldestTwoHundred() {
        // 250 reports are held at 200 (low-0 to low-199), and peek returns 100 per batch.
        val buffer = LowBuffer({ true }, { "s" })
        repeat(250) { buffer.report(WireLowEvent("low-$it", it.toLong())) }
        val first = buffer.peek()
        assertEquals(100, first.size)
        buffer.removeDelivered(first)
        assertEquals("low-199", buffer.peek().last().lowType)
        buffer.removeDelivered(buffer.peek())
        assertFalse(buffer.isNotEmpty())
    }

    @Test
    fun uuidV7HasItsLayoutAndTimestamp() {
        // The first 48 bits carry the given timestamp, written as its first 12 hex digits. The
        // version nibble is 7 and the variant nibble is 8, 9, a or b.
        val id = Uuid.v7(0x0123456789ABL)
        assertTrue(id, id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")))
        assertTrue(id, id.startsWith("01234567-89ab-"))
    }

    @Test
    fun failingDeviceInfoProbeGivesANullField() = runBlocking {
        val telemetry = TelemetryBuffer({ true }, { "s" })
        val collector = DeviceInfoCollector(RuntimeEnvironment.getApplication(), telemetry, 1_000)
        // The probe throws, so field returns null and reports the failure, with the field name and
        // message, to the telemetry buffer.
        assertNull(collector.field(CoroutineScope(Dispatchers.IO), "model") { error("no model") })
        assertEquals("device info field model failed: no model", telemetry.peek().single().message)
    }
}
