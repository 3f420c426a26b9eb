/*
 * Holds the serialization limits, which the serializer clamps into fixed ranges before using them.
 */
package com.solralio.observe

internal data class RawErrorOptions(
    val stack: Boolean = false,
    val maxStackFrames: Int = 50,
    val depth: Int = 3,
    val maxBreadth: Int = 30,
    val maxValueLength: Int = 1024,
    val maxCauseDepth: Int = 3,
    val maxBytes: Int = 32 * 1024,
)
