package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/**
 * Wire representation of a low-level observe event.
 *
 * [lowType] and [ts] are required. [durationMs], [fieldType] and [actor] are
 * optional and are left out of the encoded output while `null`.
 */
@Serializable
internal data class WireLowEvent(
    /** Kind of the low-level event. */
    val lowType: String,
    val ts: Long,
    val durationMs: Long? = null,
    val fieldType: String? = null,
    val actor: String? = null,
)
