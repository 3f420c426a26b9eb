/*
 * Tests the tracker's lifecycle end to end against the loopback collector. It covers init
 * validation and reuse, seq and tab ids, keeping and rotating sessions across destroy and init,
 * and the flush reasons destroy, manual, recovery and background. It also covers dropping and
 * reporting of rejected batches, a remote config stored for the next start, and device info sent
 * on the first event only. Some tests write ObservePrefs directly to set up the stored state a
 * case needs.
 */
package com.solralio.observe

import android.app.Activity
import com.solralio.observe.internal.ObservePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LifecycleTest : TrackerTestBase() {

    @Test
    fun initValidatesOnceAndStartsAfreshAfterDestroy() {
        // Each of these options is expected to leave the SDK disabled: a blank project id, a
        // non-http scheme, a base URL ending in a slash, and a process name other than the current
        // process.
        assertNull(SolralioObserve.init(app, options().copy(projectId = " ")))
        assertNull(SolralioObserve.init(app, options().copy(apiBaseUrl = "ftp://127.0.0.1")))
        assertNull(SolralioObserve.init(app, options().copy(apiBaseUrl = collector.url + "/")))
        assertNull(SolralioObserve.init(app, options().copy(processName = "${app.packageName}:remote")))

        val tracker = init()
        // A second init while the SDK is running returns the same tracker.
        assertSame(tracker, init())
        tracker.trackCustom("pending")
        // destroy is expected to deliver the pending event with flushReason "destroy". A later
        // init then builds a new tracker.
        SolralioObserve.destroy()
        val batch = collector.awaitBatchWith("pending")
        assertEquals("destroy", batch.obj("meta").text("flushReason"))

        val next = init()
        assertNotSame(tracker, next)
        next.trackCustom("after")
        next.flush()
        collector.awaitEvent("after")
    }

    @Test
    fun eventsCarrySessionSeqAndTab() {
        val tracker = init()
        tracker.trackCustom("first")
        tracker.trackCustom("second")
        tracker.flush()
        val batch = collector.awaitBatchWith("second")
        val events = batch.list("events")
        assertEquals(tracker.getSessionId(), batch.text("sessionID"))
        // seq counts up from 0 within the session, one per event, as SessionManager.nextSeq hands
        // the numbers out.
        assertEquals(listOf("0", "1"), events.map { it.text("seq") })
        assertNotNull(events[0].obj("meta").text("tabId"))
        assertEquals(SdkIdentity.VERSION, batch.obj("sdk").text("version"))
    }

    @Test
    fun sessionSurvivesRestartWithinInactivityAndRotatesAfter() {
        val tracker = init()
        // getSessionId returns a nullable value, so it is polled until an id is present.
        val first = await { tracker.getSessionId() }
        tracker.resetSession()
        val reset = await { tracker.getSessionId()?.takeIf { it != first } }
        SolralioObserve.destroy()
        // Within the inactivity window, init after destroy restores the stored session instead of
        // beginning a new one.
        assertEquals(reset, await { init().getSessionId() })

        // Inactive for longer than the 30 minute default: the app's return starts a new session.
        ObservePrefs(app).sessionLastActivityAt = System.currentTimeMillis() - 31 * 60_000L
        // Starting an activity brings the app to the foreground. With the last activity stored 31
        // minutes back, a new session is expected.
        Robolectric.buildActivity(Activity::class.java).setup()
        val rotated = await { SolralioObserve.tracker!!.getSessionId()?.takeIf { it != reset } }
        SolralioObserve.tracker!!.trackCustom("rotated")
        SolralioObserve.tracker!!.flush()
        assertEquals(rotated, collector.awaitBatchWith("rotated").text("sessionID"))

        SolralioObserve.destroy()
        // A last activity of 0 makes the stored session inactive, so this init begins a new one.
        ObservePrefs(app).sessionLastActivityAt = 0
        assertNotEquals(rotated, await { init().getSessionId() })
    }

    @Test
    fun transportOffHoldsEventsUntilTurnedOn() {
        val tracker = init()
        // While transport is off, flush sends nothing. Turning transport back on delivers the held
        // batch, which still carries flushReason "manual".
        tracker.setTransportEnabled(false)
        tracker.trackCustom("held")
        tracker.flush()
        Thread.sleep(300)
        assertTrue(collector.requests.isEmpty())
        tracker.setTransportEnabled(true)
        assertEquals("manual", collector.awaitBatchWith("held").obj("meta").text("flushReason"))
    }

    @Test
    fun outboxIsRecoveredAfterRestart() {
        val tracker = init()
        tracker.setTransportEnabled(false)
        tracker.trackCustom("kept")
        // Events held with transport off are expected to survive destroy. The next init sends them
        // with flushReason "recovery".
        SolralioObserve.destroy()
        init()
        assertEquals("recovery", collector.awaitBatchWith("kept").obj("meta").text("flushReason"))
    }

    @Test
    fun rejectedBatchIsDroppedAndReported() {
        val tracker = init()
        // A 400 reply is expected to drop the batch without retrying it and to report it as
        // error-level telemetry in a later batch. That is why the next batch holds only
        // "accepted".
        collector.status = 400
        tracker.trackCustom("rejected")
        tracker.flush()
        val report = await { collector.batches().flatMap { it.list("telemetry") }.firstOrNull() }
        assertEquals("batch rejected status=400 size=1", report.text("message"))
        assertEquals("error", report.text("level"))

        collector.status = 200
        tracker.trackCustom("accepted")
        tracker.flush()
        assertEquals(listOf("accepted"), collector.awaitBatchWith("accepted").list("events").map { it.text("name") })
    }

    @Test
    fun remoteConfigIsStoredAndUsedAtNextStart() {
        val tracker = init()
        // The first request still sends config version 1 in its header. The stored reply takes
        // effect only after destroy and init, when version 7 appears in both the meta and the
        // header.
        collector.reply = """{"version":"7","flushIntervalMs":60000}"""
        tracker.trackCustom("first")
        tracker.flush()
        collector.awaitEvent("first")
        assertEquals("1", collector.requests.single().configHeader)
        SolralioObserve.destroy()

        val next = init()
        next.trackCustom("second")
        next.flush()
        assertEquals("7", collector.awaitBatchWith("second").obj("meta").text("configVersion"))
        assertEquals("7", collector.requests.last().configHeader)
    }

    @Test
    fun backgroundFlushesPendingEvents() {
        val tracker = init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        tracker.trackCustom("before-background")
        // Pausing and stopping the only activity sends the app to the background, which is
        // expected to flush with reason "background".
        activity.pause().stop()
        assertEquals("background", collector.awaitBatchWith("before-background").obj("meta").text("flushReason"))
    }

    @Test
    fun deviceInfoGoesWithTheFirstEventOnly() {
        val tracker = init()
        // Waits until the tracker holds device info, so that the first event can carry it.
        await { tracker.field("deviceInfoData") }
        tracker.trackCustom("first")
        tracker.trackCustom("second")
        tracker.flush()
        val (first, second) = collector.awaitBatchWith("second").list("events")
        val deviceInfo = first.obj("deviceInfo")
        assertEquals("app", deviceInfo.text("type"))
        assertEquals("native", deviceInfo.obj("clientEnvHandleMeta").text("source"))
        assertEquals("Android", deviceInfo.obj("data").text("osName"))
        assertEquals(first.obj("meta").text("tabId"), deviceInfo.text("tabId"))
        // Only the first event carries deviceInfo.
        assertFalse("deviceInfo" in second)
    }
}
