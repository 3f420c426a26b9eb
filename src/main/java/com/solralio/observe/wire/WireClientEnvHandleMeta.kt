package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/** Metadata of the device info's client environment handle, nested under `clientEnvHandleMeta`. */
@Serializable
internal data class WireClientEnvHandleMeta(
    val timestamp: Long,
    val source:    String = "native",
)
