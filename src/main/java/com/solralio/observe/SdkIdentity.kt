package com.solralio.observe

/** Name and version of this SDK. */
object SdkIdentity {
    const val NAME = "observe-android"

    /**
     * Kept as a compile-time constant so the reported SDK version is fixed at build time.
     */
    const val VERSION = "0.1.4"
}
