package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/**
 * SDK identification, serialized as `{ "name", "version" }`.
 */
@Serializable
internal data class WireSdkInfo(
    val name: String,
    val version: String,
)
