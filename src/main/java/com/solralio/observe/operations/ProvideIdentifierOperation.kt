package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Typed provide-identifier subflow.
 */
class ProvideIdentifierOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.ProvideIdentifier) {

    /**
     * Wire strings become explicitSpecType; email and phone are the only identifier kinds this
     * type can name.
     */
    enum class SpecType(internal val wire: String) {
        Email("email"),
        Phone("phone"),
    }

    /** Field observer for the "Identifier" (email or phone) input. */
    val identifierField: FieldObserver = defineField("provide-identifier")

    /** Client-side identifier validation after input. */
    val clientValidation: StepHandle = defineStep("pi-client-validation")

    /** Post-response handling of the API result after continue. */
    val postResponse: StepHandle = defineStep("pi-post-response")

    // --- nested passkey step bundle -------------------------------------------------------------

    /** Optional nested passkey sub-step: get getOptions payload. */
    val cuiGetOptions: StepHandle = defineStep("cui-get-options")

    /** Nested passkey sub-step: CUI ceremony. */
    val cuiCeremony: StepHandle = defineStep("cui-ceremony")

    /** Nested passkey sub-step: CUI post-response. */
    val cuiPostResponse: StepHandle = defineStep("cui-post-response")

    /**
     * Starts the ProvideIdentifier subflow. Emits `actor`, plus `explicitSpecType` when given.
     */
    fun start(specType: SpecType? = null, actor: String = "user", options: StepOptions? = null) {
        subflowStart(
            metadata = buildMap {
                put("actor", actor)
                // No key is written for a null specType, for example start() yields {actor=user}.
                if (specType != null) put("explicitSpecType", specType.wire)
            },
            options = options,
        )
    }
}
