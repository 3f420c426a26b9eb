/*
 * Drives autofill reporting through a real tracker and checks the lows that reach the test
 * collector. The first test feeds field value changes and an app fill, then expects each one
 * reported as an input, big-input or af-fill low. The second test takes the AutofillCallback the
 * SDK registered, calls it directly, and expects each popup event reported as a low for the
 * resolved field type.
 */
package com.solralio.observe

import android.app.Activity
import android.view.View
import android.view.autofill.AutofillManager.AutofillCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AutofillTest : TrackerTestBase() {

    @Test
    fun fieldChangesBecomeInputLows() {
        val tracker = init()
        val operation = tracker.passwordLoginOperation()
        operation.passwordField.valueChanged(0, 1)
        // The two one-character changes are expected as a single "input" low, whose durationMs
        // spans this 20 ms gap.
        Thread.sleep(20)
        operation.passwordField.valueChanged(1, 2)
        operation.postResponse.start()
        // A pasted jump of ten characters is expected as big-input-add with actor "user". The
        // unpasted 12→20 change after it carries no actor.
        operation.passwordField.valueChanged(2, 12, paste = true)
        operation.passwordField.valueChanged(12, 20)
        // After this announcement, the 15-character change to the identifier field is expected as
        // af-fill with this actor, not as big-input-add.
        operation.identifierField.applicationFill("password-manager")
        operation.identifierField.valueChanged(0, 15)
        // A drop of 18 characters is expected as big-input-rem.
        operation.passwordField.valueChanged(20, 2)
        // The test waits for this custom event as its sign that the lows tracked before it have
        // been delivered.
        tracker.trackCustom("done")
        tracker.flush()
        collector.awaitEvent("done")

        val lows = collector.lows().map { listOf(it.text("lowType"), it.text("fieldType"), it.text("actor")) }
        assertEquals(listOf(
            listOf("input", "password-login", null),
            listOf("big-input-add", "password-login", "user"),
            listOf("big-input-add", "password-login", null),
            listOf("af-fill", "provide-identifier", "password-manager"),
            listOf("big-input-rem", "password-login", null),
        ), lows)
        assertTrue(collector.lows().first().text("durationMs")!!.toLong() >= 20)
    }

    @Test
    fun autofillCallbackOfTheResumedActivityReportsPopups() {
        val tracker = init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The resolver gives a field type only when virtualId is null. The view-level events below
        // pass no virtualId, so all of them are attributed to password-login.
        tracker.registerAutofillCallback(activity) { _, virtualId -> if (virtualId == null) "password-login" else null }
        // The platform keeps the callback only with a live autofill service, so it is taken from the SDK.
        val callback = tracker.field("autofillEngine")!!.field("registeredCallback") as AutofillCallback
        val view = View(activity)
        callback.onAutofillEvent(view, AutofillCallback.EVENT_INPUT_SHOWN)
        // This gap is expected in the af-hidden low's durationMs.
        Thread.sleep(20)
        callback.onAutofillEvent(view, AutofillCallback.EVENT_INPUT_HIDDEN)
        callback.onAutofillEvent(view, AutofillCallback.EVENT_INPUT_UNAVAILABLE)
        tracker.trackCustom("done")
        tracker.flush()
        collector.awaitEvent("done")

        val lows = collector.lows()
        assertEquals(listOf("af-shown", "af-hidden", "af-unavailable"), lows.map { it.text("lowType") })
        assertEquals(listOf("password-login"), lows.map { it.text("fieldType") }.distinct())
        assertTrue(lows[1].text("durationMs")!!.toLong() >= 20)
    }
}
