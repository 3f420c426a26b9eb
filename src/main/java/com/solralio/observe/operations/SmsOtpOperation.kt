package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType
import com.solralio.observe.autofill.FieldObserver

/**
 * Typed SMS-OTP convenience that wraps [OperationFull].
 */
class SmsOtpOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.SmsOtp) {

    /**
     * Wire values are emitted verbatim as explicitSpecType, such as "sms-otp-login" for Login.
     */
    enum class SpecType(internal val wire: String) {
        Login("sms-otp-login"),
        Enrollment("sms-otp-enrollment"),
    }

    /** Field observer for the SMS-OTP code input field. */
    val codeField: FieldObserver = defineField("sms-otp")

    /** Post-response API work. */
    val postResponse: StepHandle = defineStep("post-response")

    /** Resend step. */
    val resend: StepHandle = defineStep("resend")

    /**
     * Starts the SMS-OTP subflow.
     *
     * `explicitSpecType` is only emitted when a specType is given.
     */
    fun start(specType: SpecType? = null, actor: String = "user", options: StepOptions? = null) {
        subflowStart(
            metadata = buildMap {
                put("actor", actor)
                // Only added when non-null, keeping every metadata value a non-null String.
                if (specType != null) put("explicitSpecType", specType.wire)
            },
            options = options,
        )
    }
}
