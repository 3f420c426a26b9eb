package com.solralio.observe.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The SDK → backend wire event.
 *
 * Carries the event name and data together with optional user reference,
 * contexts, tags, experiments, device info and SDK metadata.
 */
@Serializable
internal data class WireEvent(
    /** Event identifier. */
    val id: String,
    /** Event timestamp. */
    val timestamp: Long,
    /** Event sequence number. */
    val seq: Long,
    /** Defaults to `"predefined"`. */
    val type: String = "predefined",
    /** The event name. */
    val name: String,
    /** Event data payload. */
    val data: JsonObject,
    /** Optional user reference. */
    val user: WireUserReference? = null,
    /** Optional contexts payload. */
    val contexts: JsonObject? = null,
    val tags: Map<String, String>? = null,
    val experiments: Map<String, String>? = null,
    /** Optional device info snapshot. */
    val deviceInfo: WireDeviceInfo? = null,
    /** SDK-controlled metadata block. */
    val meta: WireEventMeta? = null,
)
