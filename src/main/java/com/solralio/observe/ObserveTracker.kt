package com.solralio.observe

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import com.solralio.observe.autofill.FieldObserver
import com.solralio.observe.internal.AppForegroundWatcher
import com.solralio.observe.internal.DeviceInfoCollector
import com.solralio.observe.internal.JsonUtil
import com.solralio.observe.internal.ObserveLogger
import com.solralio.observe.internal.ObservePrefs
import com.solralio.observe.internal.SdkConfig
import com.solralio.observe.internal.SessionManager
import com.solralio.observe.internal.Uuid
import com.solralio.observe.internal.WebAuthnSanitizer
import com.solralio.observe.internal.autofill.AutofillEngine
import com.solralio.observe.internal.lows.LowBuffer
import com.solralio.observe.internal.queue.EventQueue
import com.solralio.observe.internal.queue.FlushReason
import com.solralio.observe.internal.queue.Outbox
import com.solralio.observe.internal.telemetry.TelemetryBuffer
import com.solralio.observe.internal.transport.HttpTransport
import com.solralio.observe.operations.EmailOtpOperation
import com.solralio.observe.operations.GenericOperation
import com.solralio.observe.operations.PasskeyEnrollmentOperation
import com.solralio.observe.operations.PasskeyLoginOperation
import com.solralio.observe.operations.PasswordEnrollmentOperation
import com.solralio.observe.operations.PasswordLoginOperation
import com.solralio.observe.operations.ProvideDataOperation
import com.solralio.observe.operations.ProvideIdentifierOperation
import com.solralio.observe.operations.SmsOtpOperation
import com.solralio.observe.operations.SocialLoginOperation
import com.solralio.observe.operations.SystemCredentialOperation
import com.solralio.observe.wire.WireClientEnvHandleMeta
import com.solralio.observe.wire.WireDeviceInfo
import com.solralio.observe.wire.WireDeviceInfoDataApp
import com.solralio.observe.wire.WireEvent
import com.solralio.observe.wire.WireEventMeta
import com.solralio.observe.wire.WireLowEvent
import com.solralio.observe.wire.WireSdkInfo
import com.solralio.observe.wire.WireUserReference
import com.solralio.observe.wire.wireJson
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

/**
 * The SDK's coordinator — owns the sub-components, runs every operation on a
 * dedicated single-threaded [CoroutineScope], and exposes the non-blocking
 * public surface.
 */
class ObserveTracker internal constructor(
    context: Context,
    internal val options: ObserveOptions,
) {
    private val appContext: Context = context.applicationContext
    internal val logger = ObserveLogger(options.debug)

    // Single-threaded dispatcher for all SDK work (in-order event processing).
    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { r -> Thread(r, "solralio-observe").apply { isDaemon = true } }
            .asCoroutineDispatcher()

    // Separate single-threaded dispatcher for the HTTP transport, so network I/O
    // does not run on the SDK's bookkeeping dispatcher above.
    private val networkDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { r -> Thread(r, "solralio-observe-network").apply { isDaemon = true } }
            .asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val prefs = ObservePrefs(appContext)

    // Mutable because `start()` overwrites it with the persisted remote SdkConfig
    // loaded from prefs.
    @Volatile private var config: SdkConfig = SdkConfig.DEFAULT
    /**
     * The lambda reads config on every call, so the session sees the value that start() loads
     * later and is not frozen at DEFAULT.
     */
    internal val session = SessionManager(prefs, { config.sessionInactivityMs })
    /**
     * The session id is supplied lazily and is null until start() sets it.
     */
    internal val telemetryBuffer = TelemetryBuffer({ config.telemetry }, { volatileSessionId })
    private val lowBuffer = LowBuffer({ config.lows }, { volatileSessionId })
    private val sdkInfo = WireSdkInfo(SdkIdentity.NAME, SdkIdentity.VERSION)

    private val transport = HttpTransport(
        url = "${options.apiBaseUrl}${options.apiEventPath}/${options.projectId}",
        logger = logger,
        networkDispatcher = networkDispatcher,
    )
    private val outbox = Outbox(directory = { File(appContext.filesDir, "solralio_observe") }, logger = logger)
    internal val queue = EventQueue(
        scope = scope, transport = transport, outbox = outbox, config = { config },
        sdkInfo = sdkInfo, telemetryBuffer = telemetryBuffer, lowBuffer = lowBuffer, logger = logger,
        onConfigReceived = { body -> prefs.sdkConfigJson = body },
    )
    private val autofillEngine: AutofillEngine = AutofillEngine(this)
    private val foregroundWatcher = AppForegroundWatcher(
        onForeground = {
            scope.launch {
                session.checkRotation()
                // Mirrored like in start(), so getSessionId() and the buffers follow a rotation.
                volatileSessionId = session.sessionId
            }
        },
        onBackground = {
            // Always drain the autofill batching engine first, then flush the outbox only
            // when both the host and the remote config allow it.
            autofillEngine.flushBatches()
            if (this.options.flushOnBackground && config.flushOnBackground) {
                scope.launch { queue.flush(FlushReason.Background) }
            }
        },
        onResumed = { activity -> autofillEngine.onActivityResumed(activity) },
        onPaused = { activity -> autofillEngine.onActivityPaused(activity) },
    )

    @Volatile private var volatileSessionId: String? = null
    private var deviceInfoData: WireDeviceInfoDataApp? = null
    private var deviceInfoLastAttachedAt: Long = 0
    private var clientEnvHandle: String = ""
    private var clientEnvHandleCreatedAt: Long = 0
    @Volatile private var currentScreen: String? = null
    @Volatile private var collectionEnabled: Boolean = true
    // Guards destroy() against running twice; a repeated call returns the same latch.
    private var destroyed = false
    private val termination: CountDownLatch = CountDownLatch(1)

    // ── lifecycle ────────────────────────────────────────────────────────

    internal fun start(after: CountDownLatch? = null) {
        scope.launch {
            safe("start") {
                // Wait for the caller-supplied latch before loading config.
                after?.await()

                // Load the last-known remote config; fall back to the default when none
                // is stored or it cannot be parsed.
                config = prefs.sdkConfigJson?.let { SdkConfig.parse(it) } ?: SdkConfig.DEFAULT

                session.start()
                // Mirrors the session id into a volatile field, so getSessionId() and the buffers
                // can read it from any thread. It stays null until this step runs.
                volatileSessionId = session.sessionId

                // A new handle is made only when none is stored. The creation time is saved next
                // to it, so the pair survives restarts together.
                val handle = prefs.clientEnvHandle ?: Uuid.v7().also {
                    prefs.clientEnvHandle = it
                    prefs.clientEnvHandleCreatedAt = System.currentTimeMillis()
                }
                clientEnvHandle = handle
                clientEnvHandleCreatedAt = prefs.clientEnvHandleCreatedAt

                // The queue starts only after config and session are ready.
                queue.start()

                // Device info is collected last, so a slow collection does not hold back the queue
                // start. Until it finishes, deviceInfoForEvent() returns null.
                deviceInfoData = DeviceInfoCollector(
                    appContext, telemetryBuffer, config.deviceInfoCollectorTimeoutMs,
                ).collect()
            }
        }

        (appContext as? Application)?.let { foregroundWatcher.register(it) }
    }

    // ── flow tracking ────────────────────────────────────────────────────

    /**
     * Returns [ObserveOptions.applicationId] (lowercased) as an `applicationId` tag, or an
     * empty map when none is set. Callers merge their own tags after it, so an explicit
     * `applicationId` key in those tags wins.
     */
    private fun applicationTag(): Map<String, String> =
        options.applicationId?.let { mapOf("applicationId" to it.lowercase()) } ?: emptyMap()

    /** Records the start of a named flow category ([flowName]). Non-blocking. [tags] are
     *  merged over [ObserveOptions.defaultTags]. [ObserveOptions.applicationId] is merged in
     *  automatically as `applicationId` (your explicit `applicationId` key, if any, wins). */
    fun flowStarted(
        flowName: String,
        touchpoint: String? = null,
        tags: Map<String, String>? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.FlowStarted,
            data = buildMap {
                put("flowName", flowName)
                if (touchpoint != null) put("touchpoint", touchpoint)
            },
            tags = applicationTag() + (tags ?: emptyMap()),
            stepOptions = options,
        )
    }

    /** Records a multi-flow container start:
     *  ```
     *  {"flowNames": [...], "defaultFlowName": "...", "touchpoint": "..."}
     *  ```
     *  Both `defaultFlowName` and `touchpoint` are omitted when null. Non-blocking. */
    fun flowStartedMulti(
        flowNames: List<String>,
        defaultFlowName: String? = null,
        touchpoint: String? = null,
        tags: Map<String, String>? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.FlowStarted,
            data = buildMap {
                put("flowNames", flowNames)
                if (defaultFlowName != null) put("defaultFlowName", defaultFlowName)
                if (touchpoint != null) put("touchpoint", touchpoint)
            },
            tags = applicationTag() + (tags ?: emptyMap()),
            stepOptions = options,
        )
    }

    /** Records that the flow [flowName] was decided. Non-blocking. [tags] are merged over
     *  [ObserveOptions.defaultTags]. */
    fun flowDecided(
        flowName: String,
        tags: Map<String, String>? = null,
        options: StepOptions? = null,
    ) {
        // Unlike flowStarted, no applicationId tag is added here.
        track(
            name = AuthEventName.FlowDecided,
            data = mapOf("flowName" to flowName),
            tags = tags,
            stepOptions = options,
        )
    }

    /** Records the successful conclusion of the flow. Non-blocking. [tags] are merged over
     *  [ObserveOptions.defaultTags]. */
    fun flowFinished(
        flowName: String,
        explicitOutcome: String? = null,
        tags: Map<String, String>? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.FlowFinished,
            data = buildMap {
                put("flowName", flowName)
                if (explicitOutcome != null) put("explicitOutcome", explicitOutcome)
                // The user-reference fields are copied into data as well as userReference, and
                // null fields are left out.
                options?.userReference?.let { ur ->
                    ur.userId?.let { put("userId", it) }
                    ur.identifier?.let { put("identifier", it) }
                    ur.crossEnvironmentTransactionID?.let { put("crossEnvironmentTransactionID", it) }
                }
            },
            tags = tags,
            stepOptions = options,
            finishedFlowName = flowName,
        )
    }

    /** Records that the flow was explicitly reset. Non-blocking. [flowName] is optional —
     *  omitting it emits no `flowName` key at all. [tags] are merged over
     *  [ObserveOptions.defaultTags]. */
    fun flowReset(
        flowName: String? = null,
        tags: Map<String, String>? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.FlowReset,
            data = buildMap {
                if (flowName != null) put("flowName", flowName)
            },
            tags = tags,
            stepOptions = options,
        )
    }

    /** Records that the flow was implicitly finished. Non-blocking. [tags] are merged over
     *  [ObserveOptions.defaultTags]. */
    fun flowAutoFinished(
        flowName: String,
        finishedByFlowName: String,
        tags: Map<String, String>? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.FlowAutoFinished,
            data = buildMap {
                put("flowName", flowName)
                put("finishedByFlowName", finishedByFlowName)
                options?.userReference?.let { ur ->
                    ur.userId?.let { put("userId", it) }
                    ur.identifier?.let { put("identifier", it) }
                    ur.crossEnvironmentTransactionID?.let { put("crossEnvironmentTransactionID", it) }
                }
            },
            tags = tags,
            stepOptions = options,
            finishedFlowName = flowName,
        )
    }

    // ── decisions ────────────────────────────────────────────────────────

    /** Records the opening of an authentication-method selection decision. `options.explicitTimestamp`
     *  is honored here. */
    fun authMethodDecisionStarted(
        decisionName: String,
        decisionOptions: List<String>,
        explicitDecisionValue: String? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.AuthMethodDecisionStarted,
            data = decisionData(decisionName, decisionOptions, explicitDecisionValue),
            stepOptions = options,
        )
    }

    /** Records how the auth-method decision concluded. `decisionOptions` and
     *  `explicitDecisionValue` are optional and their keys are omitted when null.
     *  `options.explicitTimestamp` is honored here. */
    fun authMethodDecisionFinished(
        decisionName: String,
        decisionOptions: List<String>? = null,
        explicitDecisionValue: String? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.AuthMethodDecisionFinished,
            data = decisionData(decisionName, decisionOptions, explicitDecisionValue),
            stepOptions = options,
        )
    }

    /** Records the opening of a generic ([AuthEventName.AuthDecisionStarted]) user-choice
     *  decision between named options (e.g. a button-layout A/B). The data carries
     *  `decisionName` and `options` but no `explicitDecisionValue`, since the decision
     *  hasn't concluded yet. `options.explicitTimestamp` is honored here. */
    fun authDecisionStarted(
        decisionName: String,
        decisionOptions: List<String>,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.AuthDecisionStarted,
            data = decisionData(decisionName, decisionOptions, null),
            stepOptions = options,
        )
    }

    /** Records how the generic decision concluded. `decisionOptions` is required, unlike
     *  [authMethodDecisionFinished] where it's optional. `options.explicitTimestamp`
     *  is honored here. */
    fun authDecisionFinished(
        decisionName: String,
        decisionOptions: List<String>,
        explicitDecisionValue: String? = null,
        options: StepOptions? = null,
    ) {
        track(
            name = AuthEventName.AuthDecisionFinished,
            data = decisionData(decisionName, decisionOptions, explicitDecisionValue),
            stepOptions = options,
        )
    }

    private fun decisionData(
        decisionName: String,
        decisionOptions: List<String>?,
        explicitDecisionValue: String?,
    ): Map<String, Any?> = buildMap {
        put("decisionName", decisionName)
        if (decisionOptions != null) put("options", decisionOptions)
        if (explicitDecisionValue != null) put("explicitDecisionValue", explicitDecisionValue)
    }

    // ── subflow tracking (package-internal — driven by the operations) ──

    internal fun trackSubflowStarted(
        subflowType: SubflowType,
        data: Map<String, Any?>,
        options: StepOptions?,
    ) {
        track(
            name = AuthEventName.SubflowStarted,
            data = mapOf("subflowType" to subflowType.wire) + data,
            stepOptions = options,
        )
    }

    internal fun trackSubflowStepStarted(
        subflowType: SubflowType,
        stepName: String,
        data: Map<String, Any?>,
        options: StepOptions?,
        ignoreAsInteraction: Boolean?,
    ) {
        // Flush autofill batches before reporting the new step.
        autofillEngine.flushBatches()

        track(
            name = AuthEventName.SubflowStepStarted,
            data = buildMap {
                put("subflowType", subflowType.wire)
                put("stepName", stepName)
                put("stepData", data)
                // The key is omitted when null, which keeps "not set" apart from false.
                if (ignoreAsInteraction != null) put("ignoreAsInteraction", ignoreAsInteraction)
            },
            stepOptions = options,
        )
    }

    internal fun trackSubflowStepFinished(
        subflowType: SubflowType,
        stepName: String,
        data: Map<String, Any?>,
        options: StepOptions?,
    ) {
        track(
            name = AuthEventName.SubflowStepFinished,
            data = mapOf(
                "subflowType" to subflowType.wire,
                "stepName" to stepName,
                "stepData" to data,
            ),
            stepOptions = options,
        )
    }

    internal fun trackSubflowStepError(
        subflowType: SubflowType,
        stepName: String,
        data: Map<String, Any?>,
        options: StepOptions?,
    ) {
        track(
            name = AuthEventName.SubflowStepError,
            data = mapOf(
                "subflowType" to subflowType.wire,
                "stepName" to stepName,
                "stepData" to data,
            ),
            stepOptions = options,
        )
    }

    internal fun trackSubflowFinished(
        subflowType: SubflowType,
        data: Map<String, Any?>,
        options: StepOptions?,
    ) {
        track(
            name = AuthEventName.SubflowFinished,
            data = mapOf("subflowType" to subflowType.wire, "stepData" to data),
            stepOptions = options,
        )
    }

    internal fun trackSubflowError(
        subflowType: SubflowType,
        data: Map<String, Any?>,
        options: StepOptions?,
    ) {
        track(
            name = AuthEventName.SubflowError,
            data = mapOf("subflowType" to subflowType.wire, "stepData" to data),
            stepOptions = options,
        )
    }

    // ── custom ───────────────────────────────────────────────────────────

    /** Emits a host-defined custom event. */
    fun trackCustom(
        name: String,
        data: Map<String, Any?> = emptyMap(),
        options: StepOptions? = null,
    ) {
        // A null name together with customName marks the event as custom in track().
        track(name = null, customName = name, data = data, stepOptions = options)
    }

    // ── telemetry / lows / window ────────────────────────────────────────

    /** Report an SDK-internal telemetry message manually. */
    fun telemetry(level: String, message: String) {
        // Same gate as track(). Telemetry is dropped, not buffered, while collection is off.
        if (!collectionEnabled || destroyed) {
            logger.debug("Skipping telemetry: collection is disabled.")
            return
        }
        scope.launch {
            safe("telemetry") {
                telemetryBuffer.report(level, message)
                // A flush only happens when the remote config asks for one on telemetry.
                if (config.flushOnTelemetry) queue.flush(FlushReason.Telemetry)
            }
        }
    }

    fun logInfo(message: String) = telemetry("info", message)

    fun logError(message: String) = telemetry("error", message)

    /**
     * Record a low-level frontend event. Non-blocking. Enqueues into an in-memory
     * `LowBuffer`.
     *
     * @param lowType name of the low event (e.g. "mainThreadStall", "heapSample")
     * @param fieldType optional field classifier
     * @param actor optional component name
     * @param durationMs optional duration in milliseconds (for latency-style lows)
     * @param explicitTimestamp optional override for the event timestamp; defaults to now
     */
    fun low(
        lowType: String,
        fieldType: String? = null,
        actor: String? = null,
        durationMs: Long? = null,
        explicitTimestamp: Long? = null,
    ) {
        if (!collectionEnabled || destroyed) {
            logger.debug("Skipping low event \"$lowType\": collection is disabled.")
            return
        }
        // The default timestamp is taken on the caller thread, at the time of the call.
        val ts = explicitTimestamp ?: System.currentTimeMillis()
        scope.launch {
            safe("low") {
                lowBuffer.report(
                    WireLowEvent(
                        lowType = lowType,
                        ts = ts,
                        durationMs = durationMs,
                        fieldType = fieldType,
                        actor = actor,
                    ),
                )
            }
        }
    }

    // ── autofill pipeline ────────────────────────────────────────────────

    /**
     * Factory for host-driven credential-field observers. Notifies the autofill engine
     * via `AutofillEngine.fieldObserverCreated` before returning the observer.
     */
    internal fun fieldObserver(fieldType: String): FieldObserver {
        // The engine is told about the field type before the observer exists.
        autofillEngine.fieldObserverCreated(fieldType)
        return FieldObserver(autofillEngine, fieldType)
    }

    /**
     * Registers a host-provided autofill callback for [activity]'s window. The
     * `fieldTypeResolver` maps `(view, virtualId)` to a field-type string or null to ignore.
     */
    fun registerAutofillCallback(activity: Activity, fieldTypeResolver: (View, Int?) -> String?) {
        autofillEngine.registerCustomCallback(activity, fieldTypeResolver)
    }

    /**
     * Releases the callback installed via [registerAutofillCallback].
     * Call it when the Activity is destroyed so the Activity is not retained.
     */
    fun unregisterAutofillCallback() {
        autofillEngine.unregisterCustomCallback()
    }

    // ── session control ──────────────────────────────────────────────────

    fun getSessionId(): String? = volatileSessionId

    fun resetSession() {
        if (destroyed) return
        scope.launch {
            safe("resetSession") {
                // The returned id replaces the mirrored one, so getSessionId() reflects the reset
                // once this task has run.
                volatileSessionId = session.reset()
            }
        }
    }

    fun setScreen(screenName: String?) {
        // Not queued: it takes effect for any track() call made after it.
        currentScreen = screenName
    }

    // ── flush ────────────────────────────────────────────────────────────

    fun flush() {
        if (destroyed) return
        scope.launch { safe("flush") { queue.flush(FlushReason.Manual) } }
    }

    fun setCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setTransportEnabled(enabled: Boolean) {
        if (destroyed) return
        scope.launch {
            safe("setTransportEnabled") {
                queue.transportEnabled = enabled
                // Re-enabling the transport also starts a flush, so events held meanwhile are
                // sent.
                if (enabled) queue.flush(FlushReason.Manual)
            }
        }
    }

    // ── operations ───────────────────────────────────────────────────────

    fun passwordLoginOperation(): PasswordLoginOperation = PasswordLoginOperation(this)

    fun systemCredentialOperation(): SystemCredentialOperation = SystemCredentialOperation(this)

    fun passkeyLoginOperation(): PasskeyLoginOperation = PasskeyLoginOperation(this)

    fun passkeyEnrollmentOperation(): PasskeyEnrollmentOperation = PasskeyEnrollmentOperation(this)

    fun provideIdentifierOperation(): ProvideIdentifierOperation = ProvideIdentifierOperation(this)

    fun socialLoginOperation(): SocialLoginOperation = SocialLoginOperation(this)

    fun emailOtpOperation(): EmailOtpOperation = EmailOtpOperation(this)

    fun smsOtpOperation(): SmsOtpOperation = SmsOtpOperation(this)

    fun provideDataOperation(): ProvideDataOperation = ProvideDataOperation(this)

    fun passwordEnrollmentOperation(): PasswordEnrollmentOperation = PasswordEnrollmentOperation(this)

    /** A [GenericOperation] for a [SubflowType] with no bespoke class. */
    fun operation(subflowType: SubflowType): GenericOperation = GenericOperation(this, subflowType)

    // ── lifecycle ────────────────────────────────────────────────────────

    /** Unregisters lifecycle callbacks, destroys the queue and closes the dispatchers.
     *  The returned latch counts down once teardown is done. */
    internal fun destroy(): CountDownLatch {
        // destroyed is a plain field, so this guard is only reliable for calls made from one
        // thread.
        if (destroyed) return termination
        destroyed = true
        (appContext as? Application)?.let { foregroundWatcher.unregister(it) }
        // Teardown runs as the last task on the SDK scope, so work launched earlier is processed
        // before the queue is destroyed.
        scope.launch {
            try {
                safe("destroy") { queue.destroy() }
            } finally {
                // Close the dispatchers so their worker threads can exit.
                networkDispatcher.close()
                dispatcher.close()
                termination.countDown()
            }
        }
        return termination
    }

    // ── internals ────────────────────────────────────────────────────────

    /**
     * Shared event path: builds the wire event on [scope] and enqueues it.
     * Returns immediately.
     */
    private fun track(
        name: AuthEventName?,
        customName: String? = null,
        data: Map<String, Any?>,
        stepOptions: StepOptions? = null,
        tags: Map<String, String>? = null,
        finishedFlowName: String? = null,
    ) {
        // The check runs on the caller thread against volatile and plain flags. An event that has
        // already passed it can still be queued after the flags change.
        if (!collectionEnabled || destroyed) {
            val eventName = customName ?: name?.wire
            logger.debug("Skipping event \"$eventName\": collection is disabled.")
            return
        }
        // Runs on the caller thread, before the event is queued.
        if (finishedFlowName != null) autofillEngine.onFlowFinished()

        // The timestamp, id and screen are read now, on the caller thread, so they reflect the
        // moment of the call and not when the single-threaded scope gets round to it. A later
        // setScreen() does not change an event already tracked.
        val timestamp = stepOptions?.explicitTimestamp ?: System.currentTimeMillis()
        // A time-ordered id is created on the caller thread, in call order.
        val eventId = Uuid.v7()
        val screen = currentScreen

        scope.launch {
            safe("track") {
                // Caller tags win over defaultTags on key clashes. An empty merge becomes null, so
                // no empty tags object is sent.
                val mergedTags = (options.defaultTags + (tags ?: emptyMap())).takeIf { it.isNotEmpty() }
                val event = WireEvent(
                    id = eventId,
                    timestamp = timestamp,
                    seq = session.nextSeq(),
                    type = customName?.let { "custom" } ?: "predefined",
                    name = customName ?: name!!.wire,
                    data = WebAuthnSanitizer.sanitize(JsonUtil.toJsonObject(data)),
                    user = stepOptions?.userReference?.toWire(),
                    deviceInfo = deviceInfoForEvent(),
                    tags = mergedTags,
                    meta = WireEventMeta(trackingSourcePath = screen, tabId = session.processId),
                )
                // The debug check keeps full event serialization off the normal path.
                if (logger.debug) {
                    logger.debug("Track: ${event.name} ${wireJson.encodeToString(event)}")
                }
                // The event goes to the session id current at the time this task runs, which can
                // differ from the session when track() was called if a reset or rotation ran in
                // between.
                queue.enqueue(session.sessionId, event, finishedFlowName = finishedFlowName)
            }
        }
    }

    /** Returns device info at most once per [DEVICE_INFO_ATTACH_INTERVAL_MS]; null otherwise,
     *  or while no device info has been collected yet. */
    internal fun deviceInfoForEvent(): WireDeviceInfo? {
        // Stays null until start() has finished collecting, so events tracked before that carry no
        // device info rather than waiting for it.
        val di = deviceInfoData ?: return null
        val now = System.currentTimeMillis()
        // Throttles device info to one event per interval. Example: attached at 10_000, an event
        // at 50_000 gets null (40_000 < 60_000), and one at 70_000 gets it and moves the mark to
        // 70_000. Starting the mark at 0 means the first event after collection always carries it.
        if (now - deviceInfoLastAttachedAt < DEVICE_INFO_ATTACH_INTERVAL_MS) return null
        deviceInfoLastAttachedAt = now
        return WireDeviceInfo(
            clientEnvHandle = clientEnvHandle,
            clientEnvHandleMeta = WireClientEnvHandleMeta(timestamp = clientEnvHandleCreatedAt),
            tabId = session.processId,
            data = di,
        )
    }

    /** Routes a thrown error through the logger and emits an error-level telemetry event.
     *  A failure while reporting that telemetry is swallowed so it never escapes on the
     *  SDK scope. */
    private inline fun safe(operation: String, block: () -> Unit) {
        // Every launched block goes through this, so one failed task is logged and reported and
        // does not cancel the SupervisorJob scope. The message is capped at 100 characters.
        try { block() } catch (t: Throwable) {
            logger.error("$operation failed", t)
            // runCatching stops a failure in reporting from escaping while the first error is
            // being handled.
            runCatching { telemetryBuffer.report("error", "$operation failed: ${t.message?.take(100)}") }
        }
    }

    /** `UserReference` → `WireUserReference`, field-for-field. */
    internal fun UserReference.toWire(): WireUserReference = WireUserReference(
        userId = userId,
        identifier = identifier,
        crossEnvironmentTransactionID = crossEnvironmentTransactionID,
    )

    private companion object {
        // Device-info re-attach cadence — see deviceInfoForEvent().
        const val DEVICE_INFO_ATTACH_INTERVAL_MS = 60_000L
    }
}
