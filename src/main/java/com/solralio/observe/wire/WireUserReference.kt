/*
 * Carries three optional user identifiers as one serializable value.
 */
package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input that lacks a key still decodes.
 */
@Serializable
data class WireUserReference(
    val userId: String? = null,
    val identifier: String? = null,
    val crossEnvironmentTransactionID: String? = null,
)
