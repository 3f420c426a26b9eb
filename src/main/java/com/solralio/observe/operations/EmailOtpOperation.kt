package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Email one-time password (OTP) login or enrollment.
 * Observe it with [codeField] (typing), [send], [resend] and [postResponse];
 * [start] opens the flow and [subflowFinished]/[subflowError] close it.
 */
class EmailOtpOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.EmailOtp) {

    /**
     * Which email OTP flow this is. Pass to [start] to override type inference.
     */
    enum class SpecType(internal val wire: String) {
        /**
         * The wire string, not the enum name, is what goes out as `explicitSpecType`, so renaming
         * a constant is safe but editing this text changes the reported flow type.
         */
        Login("email-otp-login"),
        Enrollment("email-otp-enrollment"),
    }

    /** The OTP code input field. */
    val codeField: FieldObserver = defineField("email-otp")

    /** The code-dispatch step. */
    val send: StepHandle = defineStep("send")

    /** The post-response step. */
    val postResponse: StepHandle = defineStep("post-response")

    /** The code re-dispatch step. */
    val resend: StepHandle = defineStep("resend")

    /**
     * Start the email OTP flow. `actor` defaults to `"user"`; pass
     * [SpecType.Login] / [SpecType.Enrollment] to override type inference, and host
     * variables in [options].
     */
    fun start(specType: SpecType? = null, actor: String = "user", options: StepOptions? = null) {
        // `actor` is always sent; `explicitSpecType` only when a type is passed, so a null leaves
        // the type to be inferred rather than sending a null value.
        subflowStart(buildMap {
            put("actor", actor)
            specType?.let { put("explicitSpecType", it.wire) }
        }, options)
    }
}
