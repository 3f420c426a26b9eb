package com.solralio.observe.operations

import com.solralio.observe.NormalizedError
import com.solralio.observe.StepOptions

/**
 * Per-step handle. Bound to a [OperationFull], an identifying [stepName], and an optional
 * [ignoreAsInteractionOnStart].
 */
class StepHandle internal constructor(
    private val operation: OperationFull,
    private val stepName: String,
    private val ignoreAsInteractionOnStart: Boolean = false,
) {
    /**
     * Sends `true` for the ignore flag only when the handle was built with it set; otherwise null,
     * so the flag is left out of the started event.
     */
    fun start(metadata: Map<String, Any> = emptyMap(), options: StepOptions? = null) {
        operation.tracker.trackSubflowStepStarted(
            operation.subflowType,
            stepName,
            metadata,
            options,
            if (ignoreAsInteractionOnStart) true else null,
        )
    }

    /**
     * Records the step's finish under the operation's subflow type, using the same step name that
     * start used.
     */
    fun finished(data: Map<String, Any> = emptyMap(), options: StepOptions? = null) {
        operation.tracker.trackSubflowStepFinished(operation.subflowType, stepName, data, options)
    }

    /** Error path with a Throwable; only the non-null fields of the normalized error are sent. */
    fun error(error: Throwable, options: StepOptions? = null) {
        // Normalizes any Throwable first, so a missing name, code or message is dropped rather
        // than sent as null.
        val normalized = NormalizedError.from(error)
        operation.tracker.trackSubflowStepError(
            operation.subflowType,
            stepName,
            mapOf(
                "error" to buildMap<String, String> {
                    normalized.name?.let { put("name", it) }
                    normalized.code?.let { put("code", it) }
                    normalized.message?.let { put("message", it) }
                },
            ),
            options,
        )
    }

    /** Escape-hatch error path with explicit error data. */
    fun errorTyped(data: Map<String, Any>, options: StepOptions? = null) {
        // Data is sent as given, with no "error" wrapper.
        operation.tracker.trackSubflowStepError(operation.subflowType, stepName, data, options)
    }
}
