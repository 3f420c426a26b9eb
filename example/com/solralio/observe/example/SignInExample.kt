package com.solralio.observe.example

import android.app.Activity
import com.solralio.observe.ObserveOptions
import com.solralio.observe.SolralioObserve
import com.solralio.observe.StepOptions
import com.solralio.observe.UserReference
import com.solralio.observe.operations.PasswordLoginOperation
import com.solralio.observe.operations.ProvideIdentifierOperation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Plays a host app's part in one sign-in, against the collector at the `collector.url` setting.
 * Run it by name (see the README); it is left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class SignInExample {

    @Test
    fun signIn() {
        // Sends Robolectric's log to stdout, so the SDK's log, with debug messages on, can be read
        // while it runs.
        ShadowLog.stream = System.out
        // As an app does from its Application.onCreate, before its first activity starts.
        val tracker = SolralioObserve.init(
            RuntimeEnvironment.getApplication(),
            ObserveOptions(
                projectId = "example-project",
                apiBaseUrl = System.getProperty("collector.url", "http://127.0.0.1:8787"),
                debug = true,
            ),
        ) ?: error("the SDK stayed disabled")
        // A started activity, so that pausing and stopping it at the end takes the app to the
        // background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        tracker.flowStarted("login", touchpoint = "welcome-screen")

        val identify = tracker.provideIdentifierOperation()
        // After the start, the address is typed one character at a time.
        identify.start(ProvideIdentifierOperation.SpecType.Email)
        "alice@example.com".indices.forEach { identify.identifierField.valueChanged(it, it + 1) }
        identify.postResponse.start()
        identify.postResponse.finished()
        identify.subflowFinished()

        val password = tracker.passwordLoginOperation()
        password.start(PasswordLoginOperation.SpecType.KnownIdentifier)
        // The whole 12-character password arrives in one paste.
        password.passwordField.valueChanged(0, 12, paste = true)
        password.postResponse.start()
        // The first post fails and is reported as a step error; the retry then succeeds.
        password.postResponse.error(IllegalStateException("wrong password"))
        password.postResponse.start()
        password.postResponse.finished()
        password.subflowFinished()

        val user = UserReference(userId = "user-42", identifier = "alice@example.com")
        tracker.flowFinished("login", options = StepOptions(userReference = user))

        // Leaving the app flushes what is pending; destroy delivers the rest.
        activity.pause().stop()
        SolralioObserve.destroy()
        // Leaves time for the delivery that destroy starts to reach the collector before the run
        // ends.
        Thread.sleep(3_000)
    }
}
