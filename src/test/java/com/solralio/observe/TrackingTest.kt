/*
 * Tests the events the tracker builds for its public calls. Each test tracks through a real
 * tracker, flushes, and reads the JSON the loopback collector received. The cases are flow and
 * decision events, subflow operations with their steps and errors, passkey and system credential
 * ceremonies with scrubbed WebAuthn data, and custom events. Also covered are telemetry and lows
 * while collection is off, the screen in event meta, and how events are split into batches.
 */
package com.solralio.observe

import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import com.solralio.observe.operations.PasskeyLoginOperation
import com.solralio.observe.operations.PasswordLoginOperation
import com.solralio.observe.operations.SocialLoginOperation
import com.solralio.observe.operations.SystemCredentialOperation.RequestedOption
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class TrackingTest : TrackerTestBase() {

    /** Delivers what is tracked so far and returns the events, once [last] is among them. */
    private fun ObserveTracker.delivered(last: String): List<JsonObject> {
        // flush sends whatever is pending. Waiting for the last tracked event shows the earlier
        // ones have arrived, and the collector's events are then returned from all batches, in the
        // order received.
        flush()
        collector.awaitEvent(last)
        return collector.events()
    }

    /**
     * Returns data.stepData for each event with this name, in event order.
     */
    private fun List<JsonObject>.stepData(name: String): List<JsonObject> =
        filter { it.text("name") == name }.map { it.obj("data").obj("stepData") }

    @Test
    fun flowEventsCarryTheirDataAndTags() {
        // The flow's own tags override the defaults by key, so team becomes b instead of a.
        // applicationId is expected lowercased and placed after the other tags.
        val tracker = init(options().copy(defaultTags = mapOf("env" to "test", "team" to "a"), applicationId = "Com.Example"))
        tracker.flowStarted("login", touchpoint = "home", tags = mapOf("team" to "b"))
        val user = UserReference(userId = "u-1", identifier = "a@example.com")
        tracker.flowFinished("login", explicitOutcome = "ok", options = StepOptions(userReference = user))
        val (started, finished) = tracker.delivered("flow_finished")

        assertEquals("flow_started", started.text("name"))
        assertEquals("home", started.obj("data").text("touchpoint"))
        assertEquals("""{"env":"test","team":"b","applicationId":"com.example"}""", started.obj("tags").toString())
        // The user reference is expected twice, as fields of data and as the event's user object.
        assertEquals("u-1", finished.obj("data").text("userId"))
        assertEquals("a@example.com", finished.obj("data").text("identifier"))
        assertEquals("u-1", finished.obj("user").text("userId"))
        assertEquals("test", finished.obj("tags").text("env"))
    }

    @Test
    fun decisionEventsCarryNameOptionsAndValue() {
        val tracker = init()
        tracker.authMethodDecisionStarted("method", listOf("passkey", "password"))
        tracker.authMethodDecisionFinished("method", explicitDecisionValue = "passkey")
        tracker.authDecisionStarted("layout", listOf("a", "b"))
        tracker.authDecisionFinished("layout", listOf("a", "b"), explicitDecisionValue = "b")
        val events = tracker.delivered("auth_decision_finished")

        assertEquals(listOf("auth_method_decision_started", "auth_method_decision_finished",
            "auth_decision_started", "auth_decision_finished"), events.map { it.text("name") })
        assertEquals("""["passkey","password"]""", events[0].obj("data")["options"].toString())
        // The auth-method finished event is expected without options, and the started events
        // without a decision value.
        assertFalse("options" in events[1].obj("data"))
        assertEquals("passkey", events[1].obj("data").text("explicitDecisionValue"))
        assertFalse("explicitDecisionValue" in events[2].obj("data"))
        assertEquals("b", events[3].obj("data").text("explicitDecisionValue"))
    }

    @Test
    fun subflowOperationReportsItsStepsAndErrors() {
        val tracker = init()
        val password = tracker.passwordLoginOperation()
        password.start(PasswordLoginOperation.SpecType.KnownIdentifier)
        password.clientValidation.start()
        password.clientValidation.finished()
        // An error reported from a Throwable is expected as the class's simple name and its
        // message. errorTyped reports a snake_case code instead.
        password.postResponse.error(IllegalStateException("bad password"))
        with(password) { postResponse.errorTyped(PasswordLoginOperation.Error.InvalidPassword) }
        password.subflowFinished()
        val social = tracker.socialLoginOperation()
        social.start(provider = SocialLoginOperation.Provider.Google)
        // The exchange step's stepData is expected to carry the provider given at start together
        // with this spec type.
        with(social) { exchangeCode.startWithProvider(SocialLoginOperation.SpecType.PreIdentifier) }
        val events = tracker.delivered("subflow_step_started")

        val started = events.first().obj("data")
        assertEquals("password-login", started.text("subflowType"))
        assertEquals("password-known-identifier", started.text("explicitSpecType"))
        assertEquals("user", started.text("actor"))
        assertEquals("client-validation", events[1].obj("data").text("stepName"))
        assertEquals("subflow_step_finished", events[2].text("name"))
        // The subflow_step_error events come in order: the Throwable one first, then the typed
        // one.
        val (normalized, typed) = events.stepData("subflow_step_error")
        assertEquals("""{"name":"IllegalStateException","message":"bad password"}""", normalized.obj("error").toString())
        assertEquals("invalid_password", typed.text("code"))
        // Index 5 comes after subflow_started, the client-validation start and finish, and the two
        // errors.
        assertEquals("subflow_finished", events[5].text("name"))
        val exchange = events.stepData("subflow_step_started").last()
        assertEquals("google", exchange.text("provider"))
        assertEquals("pre-identifier", exchange.text("explicitSpecType"))
    }

    @Test
    fun ceremoniesReportSpecTypesErrorsAndScrubbedWebAuthnData() {
        val tracker = init()
        val login = tracker.passkeyLoginOperation()
        login.begin(PasskeyLoginOperation.SpecType.KnownIdentifier, autoTriggered = true)
            .ceremonyFinished("""{"id":"k","response":{"signature":"sig","authenticatorData":"ad"}}""")
        login.begin(PasskeyLoginOperation.SpecType.Immediate, autoTriggered = true)
            .ceremonyFailed(GetPublicKeyCredentialDomException(DomError("NotAllowedError"), "cancelled"))
        // A response that is not JSON is expected to be replaced by "[redacted]".
        login.begin(PasskeyLoginOperation.SpecType.NoIdentifier).ceremonyFinished("not json")
        tracker.passkeyEnrollmentOperation()
            .begin(attestationOptions = """{"challenge":"c-1","rp":{"id":"example.com"}}""")
            .ceremonyFinished("""{"id":"k","response":{"clientDataJSON":"secret","attestationObject":"ao"}}""")
        tracker.systemCredentialOperation()
            .begin(listOf(RequestedOption.Password, RequestedOption.Passkey, RequestedOption.Passkey))
        val events = tracker.delivered("subflow_step_started")
        val starts = events.filter { it.text("name") == "subflow_started" }.map { it.obj("data") }

        // One subflow_started per begin, in call order; the failed immediate login still has its
        // start. Of the two auto-triggered logins, only the immediate one is flagged
        // ignoreAsInteraction. The system credential request, whose options include a duplicate,
        // is expected as passkey-password-auto and is also flagged.
        assertEquals(listOf("passkey-known-identifier-auto", "passkey-immediate", "passkey-no-identifier", "auto-manual",
            "passkey-password-auto"), starts.map { it.text("explicitSpecType") })
        assertEquals(listOf(null, "true", null, null, "true"), starts.map { it.text("ignoreAsInteraction") })
        val finishes = events.stepData("subflow_step_finished")
        // The assertion is expected without its signature, while id and authenticatorData stay.
        assertEquals("""{"id":"k","response":{"authenticatorData":"ad"}}""", finishes[0].text("assertionResponse"))
        assertEquals("[redacted]", finishes[1].text("assertionResponse"))
        // The app's clientDataJSON is expected to be replaced by the fixed value built here:
        // base64url without padding.
        val neutral = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"type":"webauthn.create","challenge":"","origin":""}""".toByteArray())
        val attestation = Json.parseToJsonElement(finishes[2].text("attestationResponse")!!)
        assertEquals(neutral, attestation.obj("response").text("clientDataJSON"))
        val attestationOptions = events.stepData("subflow_step_started").firstNotNullOf { it.text("attestationOptions") }
        // The challenge in the attestation options is expected to be replaced by "redacted".
        assertEquals("redacted", Json.parseToJsonElement(attestationOptions).text("challenge"))
        val failure = events.stepData("subflow_step_error").single().obj("error")
        // The DOM exception is expected with its DOM error name as code and the exception's simple
        // class name as name.
        assertEquals("NotAllowedError", failure.text("code"))
        assertEquals("GetPublicKeyCredentialDomException", failure.text("name"))
    }

    @Test
    fun customEventIsTypedCustom() {
        val tracker = init()
        tracker.trackCustom("clicked", mapOf("count" to 2, "tags" to listOf("x")))
        val event = tracker.delivered("clicked").single()
        assertEquals("custom", event.text("type"))
        // data is expected exactly as given, with the list written as a JSON array, and the event
        // typed "custom".
        assertEquals("""{"count":2,"tags":["x"]}""", event.obj("data").toString())
    }

    @Test
    fun telemetryAndLowsGoInTheBatchUnlessCollectionIsOff() {
        val tracker = init()
        // While collection is off, telemetry, lows and events are expected to be dropped, not held
        // until collection comes back on.
        tracker.setCollectionEnabled(false)
        tracker.logInfo("dropped")
        tracker.low("dropped")
        tracker.trackCustom("dropped")
        tracker.setCollectionEnabled(true)
        tracker.logError("oops")
        tracker.low("mainThreadStall", durationMs = 120)
        tracker.trackCustom("kept")
        tracker.flush()
        val batch = collector.awaitBatchWith("kept")

        assertEquals(listOf("kept"), batch.list("events").map { it.text("name") })
        // logError is expected as telemetry at level error, and the low with its type and
        // durationMs.
        assertEquals(listOf("error" to "oops"), batch.list("telemetry").map { it.text("level") to it.text("message") })
        val low = batch.list("lows").single()
        assertEquals("mainThreadStall", low.text("lowType"))
        assertEquals("120", low.text("durationMs"))
    }

    @Test
    fun screenGoesInTheEventMeta() {
        val tracker = init()
        tracker.trackCustom("no-screen")
        // The screen is expected as trackingSourcePath in the meta of events tracked after it is
        // set, and absent before.
        tracker.setScreen("Login")
        tracker.trackCustom("on-screen")
        val (before, after) = tracker.delivered("on-screen")
        assertNull(before.obj("meta").text("trackingSourcePath"))
        assertEquals("Login", after.obj("meta").text("trackingSourcePath"))
    }

    @Test
    fun batchesHoldOneSessionAndFiftyEventsAtMost() {
        val tracker = init()
        tracker.setTransportEnabled(false)
        repeat(60) { tracker.trackCustom("a-$it") }
        tracker.resetSession()
        repeat(3) { tracker.trackCustom("b-$it") }
        tracker.setTransportEnabled(true)
        collector.awaitEvent("b-2")
        val batches = collector.batches()
        // The sixty events of one session are expected split into batches of 50 and 10. The events
        // after resetSession go in a batch of their own, under the new session id.
        assertEquals(listOf(50, 10, 3), batches.map { it.list("events").size })
        assertEquals(batches[0].text("sessionID"), batches[1].text("sessionID"))
        assertEquals(listOf("b-0", "b-1", "b-2"), batches[2].list("events").map { it.text("name") })
        assertEquals(tracker.getSessionId(), batches[2].text("sessionID"))
    }
}
