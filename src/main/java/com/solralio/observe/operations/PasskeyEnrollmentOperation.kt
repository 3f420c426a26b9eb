package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType

/**
 * Passkey enrollment: the create ceremony (`ceremony`) followed by the
 * back end's verification step (`post-response`). Observe the
 * ceremony with [begin] → [Attempt.ceremonyFinished] / [Attempt.ceremonyFailed].
 */
class PasskeyEnrollmentOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.PasskeyEnrollment) {

    /**
     * The same step name is used by [begin], [Attempt.ceremonyFinished] and
     * [Attempt.ceremonyFailed], so the finish or error matches the step that was started.
     */
    private companion object {
        const val STEP_CEREMONY = "ceremony"
    }

    /**
     * Open the enrollment flow and the ceremony (subflow start, then
     * step "ceremony" started).
     */
    fun begin(
        attestationOptions: String? = null,
        specType: String = "auto-manual",
        options: StepOptions? = null,
    ): Attempt {
        // Subflow start must come before the step start so the ceremony step is recorded inside an
        // open flow.
        tracker.trackSubflowStarted(subflowType, mapOf("explicitSpecType" to specType), options)
        // `ignoreAsInteraction` is null here, leaving the tracker's default; enrollment ceremonies
        // are never marked as non-interactions.
        tracker.trackSubflowStepStarted(
            subflowType,
            STEP_CEREMONY,
            buildMap { attestationOptions?.let { put("attestationOptions", it) } },
            options,
            ignoreAsInteraction = null,
        )
        // Each call returns a new [Attempt]; calling [begin] again emits a second subflow start
        // rather than reusing the first.
        return Attempt()
    }

    /** An open ceremony attempt and the post-response step. */
    inner class Attempt internal constructor() {
        /** The back end's post-response step (attestation verification). */
        val postResponse: StepHandle = customStep("post-response")

        fun ceremonyFinished(attestationResponse: String? = null, options: StepOptions? = null) =
            tracker.trackSubflowStepFinished(
                subflowType,
                STEP_CEREMONY,
                buildMap { attestationResponse?.let { put("attestationResponse", it) } },
                options,
            )

        /**
         * Only the bounded summary from [rawPlatformErrorData] is sent, never the throwable
         * itself.
         */
        fun ceremonyFailed(error: Throwable, options: StepOptions? = null) =
            tracker.trackSubflowStepError(subflowType, STEP_CEREMONY, rawPlatformErrorData(error), options)
    }
}
