package com.solralio.observe

/** Closed set of Observe subflow types; [wire] is the value sent to the backend. */
enum class SubflowType(internal val wire: String) {
    /**
     * Wire values use hyphens, unlike the underscores in event names; keep each string exactly as
     * the backend expects.
     */
    PasskeyEnrollment("passkey-enrollment"),
    PasskeyLogin("passkey-login"),
    SystemCredential("system-credential"),
    EmailOtp("email-otp"),
    EmailLink("email-link"),
    SocialLogin("social-login"),
    SmsOtp("sms-otp"),
    ProvideIdentifier("provide-identifier"),
    ProvideData("provide-data"),
    PasswordLogin("password-login"),
    PasswordEnrollment("password-enrollment"),
    Totp("totp"),
    AppConfirmation("app-confirmation"),
    Captcha("captcha"),
}
