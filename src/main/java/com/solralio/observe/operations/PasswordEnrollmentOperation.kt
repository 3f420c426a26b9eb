package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Typed password-enrollment helper.
 */
class PasswordEnrollmentOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.PasswordEnrollment) {

    /**
     * The wire strings are what gets emitted as explicitSpecType, so renaming a constant is safe
     * but changing a string changes the reported value.
     */
    enum class SpecType(internal val wire: String) {
        PasswordSet("password-set"),
        PasswordReset("password-reset"),
    }

    /**
     * Only the code string reaches result metadata, under the key "code".
     */
    enum class Error(internal val code: String) {
        RequirementsNotFulfilled("requirements_not_fulfilled"),
    }

    /** Field observer for the "new password" input. */
    val newPasswordField: FieldObserver = defineField("password-enrollment")

    /** Client-side password validation step. */
    val clientValidation: StepHandle = defineStep("client-validation")

    /** Post-response password enrollment step. */
    val postResponse: StepHandle = defineStep("post-response")

    /**
     * Starts the PasswordEnrollment subflow.
     * `explicitSpecType` is only emitted when a specType is given.
     */
    fun start(specType: SpecType? = null, actor: String = "user", options: StepOptions? = null) {
        subflowStart(
            metadata = buildMap {
                put("actor", actor)
                // Absent rather than null when no specType is given, so the map holds only String
                // values.
                if (specType != null) put("explicitSpecType", specType.wire)
            },
            options = options,
        )
    }

    /**
     * Typed-error convenience: reports the [error]'s code as result metadata.
     */
    fun StepHandle.errorTyped(error: Error, options: StepOptions? = null) {
        // Resolves to the map-taking errorTyped on StepHandle, because member extensions lose to
        // members; this overload takes Error, so it never calls itself.
        errorTyped(mapOf("code" to error.code), options)
    }
}
