package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Typed password-login convenience that wraps [OperationFull].
 *
 * Typed-per-op error enum for `result metadata.code`.
 */
class PasswordLoginOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.PasswordLogin) {

    /**
     * These wire strings are emitted verbatim as explicitSpecType and must stay stable for whoever
     * reads the metadata.
     */
    enum class SpecType(internal val wire: String) {
        KnownIdentifier("password-known-identifier"),
        WithIdentifier("password-with-identifier"),
    }

    /**
     * Each constant's code string is sent as result metadata "code"; adding a constant adds a new
     * reportable code.
     */
    enum class Error(internal val code: String) {
        InvalidPassword("invalid_password"),
        UserNotFound("user_not_found"),
        AccountLocked("account_locked"),
    }

    /** Field observer for the "Password" step. */
    val passwordField: FieldObserver = defineField("password-login")

    /** Field observer for the "Provide Identifier" step. */
    val identifierField: FieldObserver = defineField("provide-identifier")

    /** Client-side validation of the provided credentials. */
    val clientValidation: StepHandle = defineStep("client-validation")

    /** Post-response handling of the API result. */
    val postResponse: StepHandle = defineStep("post-response")

    // --- nested passkey step bundle -------------------------------------------------------------

    /** Optional nested passkey sub-step: get getOptions payload. */
    val cuiGetOptions: StepHandle = defineStep("cui-get-options")

    /** Nested passkey sub-step: CUI ceremony. */
    val cuiCeremony: StepHandle = defineStep("cui-ceremony")

    /** Nested passkey sub-step: CUI post-response. */
    val cuiPostResponse: StepHandle = defineStep("cui-post-response")

    /**
     * Starts the PasswordLogin subflow.
     *
     * `explicitSpecType` is only emitted when a specType is given.
     */
    fun start(specType: SpecType? = null, actor: String = "user", options: StepOptions? = null) {
        subflowStart(
            metadata = buildMap {
                put("actor", actor)
                // Omitted entirely when specType is null, so a missing key means no explicit spec
                // type, for example metadata {actor=user}.
                if (specType != null) put("explicitSpecType", specType.wire)
            },
            options = options,
        )
    }

    /**
     * Typed-error convenience: reports the [error]'s code as result metadata.
     */
    fun StepHandle.errorTyped(error: Error, options: StepOptions? = null) {
        // Delegates to the map-based errorTyped with {code=invalid_password} for InvalidPassword;
        // the Error parameter keeps the overloads apart.
        errorTyped(mapOf("code" to error.code), options)
    }
}
