package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Shared base for operation classes
 * ([PasskeyEnrollmentOperation], [PasskeyLoginOperation], [EmailOtpOperation]
 * and [GenericOperation]): each wraps one [SubflowType] and forwards the
 * subflow lifecycle events (start/finish/error) and the step / field
 * definitions to the [tracker].
 */
abstract class OperationFull internal constructor(
    internal val tracker: ObserveTracker,
    internal val subflowType: SubflowType,
) {
    /** Emit a subflow start event. */
    fun subflowStart(metadata: Map<String, Any?> = emptyMap(), options: StepOptions? = null) {
        // Every lifecycle event is tagged with the fixed [subflowType] from construction, so one
        // operation instance never reports under another subflow.
        tracker.trackSubflowStarted(subflowType, metadata, options)
    }

    /** Emit a subflow finished event. */
    fun subflowFinished(data: Map<String, Any?> = emptyMap(), options: StepOptions? = null) {
        tracker.trackSubflowFinished(subflowType, data, options)
    }

    /** Emit a subflow error event. */
    fun subflowError(data: Map<String, Any?> = emptyMap(), options: StepOptions? = null) {
        tracker.trackSubflowError(subflowType, data, options)
    }

    /**
     * Define a custom [StepHandle]-based step by name.
     */
    fun customStep(stepName: String): StepHandle = StepHandle(this, stepName)

    /**
     * Define a step. Pass `ignoreAsInteractionOnStart = true` for a step that
     * should be marked ignored-as-interaction from the very start.
     */
    protected fun defineStep(
        stepName: String,
        ignoreAsInteractionOnStart: Boolean = false,
    ): StepHandle = StepHandle(this, stepName, ignoreAsInteractionOnStart)

    /**
     * Define a form field by its `field_type`.
     */
    protected fun defineField(fieldType: String): FieldObserver = tracker.fieldObserver(fieldType)
}
