package com.solralio.observe

/** Transport options for [SolralioObserve.init]. */
data class ObserveOptions(
    val projectId: String,
    val apiBaseUrl: String,
    val apiEventPath: String = "/v1/observe/events",
    val debug: Boolean = false,
    val defaultTags: Map<String, String> = emptyMap(),
    /** The host app's applicationId, supplied by the host app. */
    val applicationId: String? = null,
    /** The expected process name; checked before the SDK is enabled. */
    val processName: String? = null,
    /** Flush pending events when the app goes to the background (default on). */
    val flushOnBackground: Boolean = true,
)
