/*
 * Serializable batch metadata whose three nullable fields default to null, so serialized input may
 * omit them.
 */
package com.solralio.observe.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class WireBatchMeta(
    val sent: Long,
    val transport: String,
    val flushReason: String? = null,
    val retryCount: Int? = null,
    val configVersion: String? = null,
)
