package com.solralio.observe.operations

import com.solralio.observe.ObserveTracker
import com.solralio.observe.StepOptions
import com.solralio.observe.SubflowType

/**
 * Typed social-login helper.
 *
 * Carries the chosen [Provider] as subflow metadata and exposes the
 * redirect-URL and code-exchange steps.
 */
class SocialLoginOperation internal constructor(tracker: ObserveTracker) :
    OperationFull(tracker, SubflowType.SocialLogin) {

    enum class SpecType(internal val wire: String) {
        PreIdentifier("pre-identifier"),
        PostIdentifier("post-identifier"),
    }

    /**
     * Other covers providers not listed; its wire value is the literal "other".
     */
    enum class Provider(internal val wire: String) {
        Google("google"),
        Apple("apple"),
        Facebook("facebook"),
        Github("github"),
        Microsoft("microsoft"),
        Other("other"),
    }

    /** Redirect-URL step. */
    val getRedirectUrl: StepHandle = defineStep("get-redirect-url")

    /** Auth-code exchange step. */
    val exchangeCode: StepHandle = defineStep("exchange-code")

    /** Chosen provider, set by [start] and added to step metadata by [startWithProvider]. */
    private var provider: Provider? = null

    /**
     * Starts the SocialLogin subflow and remembers [provider] for later steps. Emits `actor`,
     * plus `explicitSpecType` and `provider` when given.
     */
    fun start(
        specType: SpecType? = null,
        provider: Provider? = null,
        actor: String = "user",
        options: StepOptions? = null,
    ) {
        // Stored before subflowStart so later startWithProvider calls see it; a null here clears
        // any provider from an earlier start.
        this.provider = provider
        subflowStart(
            metadata = buildMap {
                put("actor", actor)
                if (specType != null) put("explicitSpecType", specType.wire)
                // The provider is written at subflow level as well as stamped later onto steps by
                // startWithProvider.
                if (provider != null) put("provider", provider.wire)
            },
            options = options,
        )
    }

    /**
     * Stamps the subflow-level provider onto the next step instance.
     */
    fun StepHandle.startWithProvider(specType: SpecType? = null, options: StepOptions? = null) {
        // Calls the StepHandle's own start, since the receiver is the step handle, not this
        // operation.
        start(
            metadata = buildMap {
                // Read at call time, so a step started before start() gets no provider key.
                provider?.let { put("provider", it.wire) }
                if (specType != null) put("explicitSpecType", specType.wire)
            },
            options = options,
        )
    }
}
