/*
 * Tracks a system credential ceremony as a subflow with one step named "ceremony", reporting
 * through the tracker inherited from OperationFull. Calling begin builds an Attempt, and the
 * Attempt's constructor at once sends the subflow start and then the ceremony step start. The
 * caller then ends the step with either resolved or failed. The three post-response handles are
 * step handles for follow-up steps.
 */
package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType

/**
 * systemCredential operation. Tracks a system credential ceremony (Credential Manager).
 */
class SystemCredentialOperation internal constructor(tracker: ObserveTracker) : OperationFull(
    tracker,
    SubflowType.SystemCredential,
) {

    /**
     * The wire string, not the enum name, is what goes into the spec type.
     */
    enum class RequestedOption(internal val wire: String) {
        Passkey("passkey"),
        Password("password"),
        Federated("federated"),
    }

    enum class ResolvedCredentialType(internal val wire: String) {
        Passkey("passkey"),
        Password("password"),
        Federated("federated"),
    }

    /** Starts the subflow and the ceremony step. */
    fun begin(
        requested: List<RequestedOption>,
        preferImmediatelyAvailable: Boolean = false,
        autoTriggered: Boolean = true,
        assertionOptions: String? = null,
        options: StepOptions? = null,
    ): Attempt = Attempt(requested, preferImmediatelyAvailable, autoTriggered, assertionOptions, options)

    /**
     * Because this is an inner class, it uses the enclosing operation's tracker and subflowType.
     */
    inner class Attempt internal constructor(
        requested: List<RequestedOption>,
        preferImmediatelyAvailable: Boolean,
        autoTriggered: Boolean,
        assertionOptions: String?,
        options: StepOptions?,
    ) {
        /** Finishes the ceremony step with the resolved credential type. */
        fun resolved(
            type: ResolvedCredentialType,
            assertionResponse: String? = null,
            data: Map<String, Any> = emptyMap(),
            options: StepOptions? = null,
        ) {
            val out = mutableMapOf<String, Any>()
            out["narrowedSpecType"] = type.wire
            if (assertionResponse != null) out["assertionResponse"] = assertionResponse
            // Caller data is added last, so a key in data such as narrowedSpecType replaces the
            // value set above.
            out.putAll(data)
            tracker.trackSubflowStepFinished(subflowType, STEP_CEREMONY, out, options)
        }

        /** Reports the ceremony step as failed with the raw platform error. */
        fun failed(error: Throwable, options: StepOptions? = null) {
            tracker.trackSubflowStepError(subflowType, STEP_CEREMONY, rawPlatformErrorData(error), options)
        }

        // Kotlin runs initializers in textual order, so these handles exist before the init block
        // below sends any start event.
        val passkeyPostResponse: StepHandle = customStep("pk-post-response")
        val passwordPostResponse: StepHandle = customStep("pw-post-response")
        val federatedPostResponse: StepHandle = customStep("fed-post-response")

        init {
            // Duplicates are removed and the values sorted. For example, [Password, Passkey,
            // Passkey] with autoTriggered gives "passkey-password-auto", and an empty list with
            // autoTriggered gives "-auto".
            val specType = requested.map { it.wire }.distinct().sorted().joinToString("-") +
                if (autoTriggered) "-auto" else ""
            val subflowExtra = mutableMapOf<String, Any>()
            subflowExtra["explicitSpecType"] = specType
            if (autoTriggered) subflowExtra["ignoreAsInteraction"] = true
            subflowStart(subflowExtra, options)

            val ceremonyStart = mutableMapOf<String, Any>()
            ceremonyStart["preferImmediatelyAvailableCredentials"] = preferImmediatelyAvailable
            if (assertionOptions != null) ceremonyStart["assertionOptions"] = assertionOptions
            // Auto-triggered or immediately-available ceremonies tag the step started event
            // with `ignoreAsInteraction=true`; otherwise the flag is left out.
            val ignoreAsInteraction = if (autoTriggered || preferImmediatelyAvailable) true else null
            // This must run after subflowStart so that the step start follows the subflow start.
            tracker.trackSubflowStepStarted(subflowType, STEP_CEREMONY, ceremonyStart, options, ignoreAsInteraction)
        }
    }

    private companion object {
        const val STEP_CEREMONY = "ceremony"
    }
}
