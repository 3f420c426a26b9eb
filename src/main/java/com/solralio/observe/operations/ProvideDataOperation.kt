package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Typed provide-data helper.
 */
class ProvideDataOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.ProvideData) {

    /**
     * Wire values here carry no subflow prefix, unlike the SMS-OTP and password-login spec types.
     */
    enum class SpecType(internal val wire: String) {
        Signup("signup"),
        Login("login"),
        Recovery("recovery"),
        Enrollment("enrollment"),
    }

    /** Field observer for the data input. */
    val dataField: FieldObserver = defineField("provide-data")

    /** Client-side data validation step. */
    val clientValidation: StepHandle = defineStep("client-validation")

    /** Post-response data step. */
    val postResponse: StepHandle = defineStep("post-response")

    /**
     * Starts the ProvideData subflow. Emits `actor`, plus `explicitSpecType` and
     * `fieldName` when given.
     */
    fun start(
        specType: SpecType? = null,
        fieldName: String? = null,
        actor: String = "user",
        options: StepOptions? = null,
    ) {
        subflowStart(
            metadata = buildMap {
                // actor is always present; the other two keys appear only when their arguments are
                // non-null.
                put("actor", actor)
                if (specType != null) put("explicitSpecType", specType.wire)
                // fieldName is passed through unchecked, so an empty string is still emitted.
                if (fieldName != null) put("fieldName", fieldName)
            },
            options = options,
        )
    }
}
