package com.solralio.observe

/** Per-step options. */
data class StepOptions(
    val userReference: UserReference? = null,
    val explicitTimestamp: Long? = null,
)
