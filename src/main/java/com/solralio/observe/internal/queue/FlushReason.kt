package com.solralio.observe.internal.queue

/** Reason for a flush attempt, with its wire token. */
internal enum class FlushReason(val wire: String) {
    /**
     * Each wire value is the token sent for its reason; renaming a constant is harmless but
     * changing a string changes what goes on the wire.
     */
    Timer("timer"),
    Backoff("backoff"),
    Recovery("recovery"),
    Background("background"),
    FlowFinished("flow-finished"),
    Telemetry("telemetry"),
    Destroy("destroy"),
    Manual("manual"),
}
