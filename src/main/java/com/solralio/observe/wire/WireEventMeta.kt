package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/**
 * Metadata carried alongside a wire event.
 *
 * Both fields are optional and are left out of the encoded output while `null`.
 *
 * @property trackingSourcePath Screen path the event was tracked on, if known.
 * @property tabId Session correlation ID, if known.
 */
@Serializable
internal data class WireEventMeta(
    val trackingSourcePath: String? = null,
    val tabId: String? = null,
)
