package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/**
 * A single telemetry entry; `ts` is serialized as a Long.
 */
@Serializable
internal data class WireTelemetryEntry(
    val id: String,
    val level: String,
    val message: String,
    val ts: Long,
)
