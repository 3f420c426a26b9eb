package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Generic operation for an arbitrary [SubflowType]: inherits the
 * start/finish/error subflow lifecycle from [OperationFull] and lets the caller
 * define steps and fields by free-form names.
 */
class GenericOperation internal constructor(
    tracker: ObserveTracker,
    subflowType: SubflowType,
) : OperationFull(tracker, subflowType) {

    /**
     * Mark a step as ignored-as-interaction from the very start (see
     * [OperationFull.defineStep]'s `ignoreAsInteractionOnStart`).
     */
    fun customStepIgnoredAsInteraction(stepName: String): StepHandle =
        defineStep(stepName, ignoreAsInteractionOnStart = true)

    /**
     * Define a field by its free-form `field_type`.
     */
    fun field(fieldType: String): FieldObserver = defineField(fieldType)
}
