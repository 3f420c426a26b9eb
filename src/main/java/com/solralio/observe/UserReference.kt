package com.solralio.observe

/** User reference attached to a step. */
data class UserReference(
    val userId: String? = null,
    val identifier: String? = null,
    val crossEnvironmentTransactionID: String? = null,
)
