package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/** Device info nested under `clientEnvHandleMeta`. */
@Serializable
internal data class WireClientEnvHandleMeta(
    val timestamp: Long,
    val source:    String = "native",
)
