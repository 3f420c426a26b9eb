/*
 * Calls serializeRawError and NormalizedError.from directly, without a tracker. The cases are a
 * circular map, size-limited fallbacks, and the cap on the error message.
 */
package com.solralio.observe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RawErrorTest {

    @Test
    fun circularReferenceIsMarked() {
        val map = mutableMapOf<String, Any?>("code" to 7)
        // The map contains itself. The inner repeat is expected as the marker "[Circular]".
        map["self"] = map
        assertEquals(mapOf("code" to 7, "self" to "[Circular]"), serializeRawError(map)!!["value"])
    }

    @Test
    fun tooLargeValueFallsBackToAShallowerDepthThenToTheMarker() {
        val inner = mapOf("text" to "x".repeat(300))
        // Under 200 bytes, the nested map is expected as its class name in brackets. Under 60
        // bytes, even the top value gives way to a type-and-truncated marker, and a limit of 0
        // gives null.
        val shallow = serializeRawError(mapOf("inner" to inner), RawErrorOptions(maxBytes = 200))!!
        assertEquals(mapOf("inner" to "[${inner.javaClass.name}]"), shallow["value"])

        val marker = serializeRawError("x".repeat(300), RawErrorOptions(maxBytes = 60))
        assertEquals(mapOf("type" to "java.lang.String", "truncated" to true), marker)
        assertNull(serializeRawError("x", RawErrorOptions(maxBytes = 0)))
    }

    @Test
    fun normalizedErrorCapsItsMessage() {
        // A 600-character message is expected cut to 500 characters; a missing message stays null.
        assertEquals(500, NormalizedError.from(IllegalStateException("m".repeat(600))).message!!.length)
        assertNull(NormalizedError.from(IllegalStateException()).message)
    }
}
