package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/** Top-level batch body. */
@Serializable
internal data class WireEventBatch(
    val sessionID: String,
    val events: List<WireEvent>,
    val sdk: WireSdkInfo,
    /** Low events. Omitted when null. */
    val lows: List<WireLowEvent>? = null,
    /** Telemetry entries. Omitted when null. */
    val telemetry: List<WireTelemetryEntry>? = null,
    /** Batch metadata. Omitted when null. */
    val meta: WireBatchMeta? = null,
)
