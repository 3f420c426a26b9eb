package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType

/**
 * Passkey login: the get ceremony (`ceremony`) followed by the back end's
 * verification step (`post-response`). Observe the ceremony with [begin] →
 * [Attempt.ceremonyFinished] / [Attempt.ceremonyFailed].
 */
class PasskeyLoginOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.PasskeyLogin) {

    private companion object {
        const val STEP_CEREMONY = "ceremony"
    }

    /**
     * Which passkey-login flow this is. Auto-triggered [KnownIdentifier]/[NoIdentifier]
     * flows get the wire value with an `-auto` suffix; [Immediate] has no auto variant.
     */
    enum class SpecType(internal val wire: String) {
        KnownIdentifier("passkey-known-identifier"),
        NoIdentifier("passkey-no-identifier"),
        Immediate("passkey-immediate"),
    }

    /**
     * Open the passkey-login flow and the ceremony.
     *
     * - `assertionOptions`: request-options JSON, if known.
     * - `autoTriggered`: switches the [SpecType] wire value to its `-auto` variant
     *   (ignored for [SpecType.Immediate], which has no auto variant).
     *
     * For [SpecType.Immediate] both the flow start and the ceremony step are
     * marked as ignored-as-interaction.
     */
    fun begin(
        specType: SpecType,
        assertionOptions: String? = null,
        autoTriggered: Boolean = false,
        options: StepOptions? = null,
    ): Attempt {
        // For example, KnownIdentifier with `autoTriggered` gives "passkey-known-identifier-auto",
        // while Immediate stays "passkey-immediate" even when `autoTriggered` is true.
        val wireSpecType = specType.wire + if (autoTriggered && specType != SpecType.Immediate) "-auto" else ""
        val immediate = specType == SpecType.Immediate
        // flow-level: an immediate ceremony is not a user interaction
        tracker.trackSubflowStarted(
            subflowType,
            buildMap {
                put("explicitSpecType", wireSpecType)
                // The flag is only added when true; non-immediate flows omit the key entirely
                // instead of sending false.
                if (immediate) put("ignoreAsInteraction", true)
            },
            options,
        )
        // step-level: same flag on the ceremony step
        tracker.trackSubflowStepStarted(
            subflowType,
            STEP_CEREMONY,
            buildMap {
                assertionOptions?.let { put("assertionOptions", it) }
                // The spec type is repeated on the step so the ceremony step carries the same
                // `-auto` variant as the flow start.
                put("explicitSpecType", wireSpecType)
            },
            options,
            ignoreAsInteraction = if (immediate) true else null,
        )
        return Attempt()
    }

    /** An open ceremony attempt and the post-response step. */
    inner class Attempt internal constructor() {
        /** The back end's post-response step (assertion verification). */
        val postResponse: StepHandle = customStep("post-response")

        /**
         * Closes the same "ceremony" step opened in [begin]; a missing response simply omits the
         * key.
         */
        fun ceremonyFinished(assertionResponse: String? = null, options: StepOptions? = null) =
            tracker.trackSubflowStepFinished(
                subflowType,
                STEP_CEREMONY,
                buildMap { assertionResponse?.let { put("assertionResponse", it) } },
                options,
            )

        /**
         * The platform error is reduced to name, code and a message of at most 200 characters
         * before it is tracked.
         */
        fun ceremonyFailed(error: Throwable, options: StepOptions? = null) =
            tracker.trackSubflowStepError(subflowType, STEP_CEREMONY, rawPlatformErrorData(error), options)
    }
}
