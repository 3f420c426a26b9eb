package com.solralio.observe.internal.autofill

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.autofill.AutofillManager
import com.solralio.observe.ObserveTracker
import java.lang.ref.WeakReference

/**
 * Collects autofill signals and fans them out to [ObserveTracker] as `low` records,
 * one dedicated event kind per signal:
 *   • Δ ≥ 3 in one change → `af-fill` if a fill was announced for that field within the
 *     last second via [applicationFill], otherwise `big-input-add`.
 *   • Δ ≤ −3 in one change → `big-input-rem`.
 *   • Smaller changes → accumulated per field and flushed as `input` (with duration).
 *   • Autofill popup events → `af-shown`, `af-hidden` (with duration), `af-unavailable`.
 */
internal class AutofillEngine(private val tracker: ObserveTracker) {

    // Bulk-add/rem threshold and the window in which an announced fill is honoured.
    private companion object {
        const val MIN_BULK_DELTA = 3
        const val APP_FILL_WINDOW_MS = 1000L
        const val ACTOR_USER = "user"
    }

    private val lock = Any()

    /** Announced application fills: field → (timestamp, actor). */
    private class AnnouncedFill(val at: Long, val actor: String)
    private val announcedFills = HashMap<String, AnnouncedFill>()

    /** Accumulating single-field user-input ranges keyed by field id. */
    private class InputBatch(val firstAt: Long, var lastAt: Long)
    private val inputBatches = HashMap<String, InputBatch>()

    /** Start timestamps for open popups, keyed by field id (null = unknown). */
    private val shownAt = HashMap<String?, Long>()

    /** Fields in use since the last flow finish or pause — single-field fallback for autofill events. */
    private val activeFieldIds = LinkedHashSet<String>()

    private var currentActivity: WeakReference<Activity>? = null
    private var registeredManager: AutofillManager? = null
    private var registeredCallback: Any? = null
    private var customResolver: ((View, Int?) -> String?)? = null

    // ---- events ----

    /** A new observer was attached to a field; marks the field as in use. */
    fun fieldObserverCreated(fieldType: String) {
        fieldUsed(fieldType)
    }

    /**
     * Field value just changed. Classifies into:
     *  - **announced fill (`af-fill`)**: application declared this fill in advance via
     *    [applicationFill] within the last second — flush immediately.
     *  - **bulk-add (`big-input-add`)**: Δ ≥ 3 with no prior declaration — flush
     *    immediately; attributed to the user when [paste] is set.
     *  - **bulk-delete (`big-input-rem`)**: Δ ≤ −3 → flush immediately.
     *  - **small typing**: |Δ| ≤ 2 → accumulate per-field, flushed later as `input`.
     */
    fun fieldChanged(fieldType: String, previousLength: Int, newLength: Int, paste: Boolean) {
        fieldUsed(fieldType)
        val delta = newLength - previousLength
        // Zero delta returns after fieldUsed, so the field still counts as in use and may trigger
        // callback registration.
        if (delta == 0) return
        val now = System.currentTimeMillis()

        // Deltas of exactly ±3 count as bulk; ±1 and ±2 are batched as typing.
        if (delta >= MIN_BULK_DELTA) {
            // Declared fill within the 1-second window takes precedence.
            val declared = synchronized(lock) {
                val a = announcedFills[fieldType] ?: return@synchronized null
                // An announcement older than one second is ignored but kept; it is replaced by the
                // next applicationFill and never removed, so it can only match again if
                // re-announced.
                if (now - a.at <= APP_FILL_WINDOW_MS) a.actor else null
            }
            // Flush any pending small-step input first so chronology stays correct.
            flushInputBatch(fieldType)
            if (declared != null) {
                tracker.low("af-fill", fieldType, declared)
            } else {
                // No declaration for this bulk insert.
                tracker.low("big-input-add", fieldType, if (paste) ACTOR_USER else null)
            }
            return
        }

        if (delta <= -MIN_BULK_DELTA) {
            flushInputBatch(fieldType)
            tracker.low("big-input-rem", fieldType)
            return
        }

        // Small typing — extend pending batch.
        synchronized(lock) {
            // Each change moves only lastAt; typing at 100 ms and 400 ms then flushing yields
            // duration 300 with start 100.
            val b = inputBatches[fieldType]
            if (b == null) {
                inputBatches[fieldType] = InputBatch(firstAt = now, lastAt = now)
            } else {
                b.lastAt = now
            }
        }
    }

    /**
     * Programmatic application-driven insertion. Records a declaration so that a
     * field-change event with Δ ≥ 3 within the next second is emitted as `af-fill`
     * rather than a generic `big-input-add`.
     */
    fun applicationFill(fieldType: String, actor: String) {
        fieldUsed(fieldType)
        synchronized(lock) {
            announcedFills[fieldType] = AnnouncedFill(System.currentTimeMillis(), actor)
        }
    }

    /** Autofill popup was shown for the field. */
    fun shown(fieldType: String?) {
        synchronized(lock) { shownAt[fieldType] = System.currentTimeMillis() }
        tracker.low("af-shown", fieldType)
    }

    /** Autofill popup was hidden for the field; reports how long it was shown. */
    fun hidden(fieldType: String?) {
        val now = System.currentTimeMillis()
        val dur = synchronized(lock) {
            // Duration is null when no matching shown was recorded, e.g. a hidden without a prior
            // shown or one already consumed.
            shownAt.remove(fieldType)?.let { now - it }
        }
        tracker.low("af-hidden", fieldType, durationMs = dur)
    }

    /** Autofill is unavailable for the field. */
    fun unavailable(fieldType: String?) {
        tracker.low("af-unavailable", fieldType)
    }

    /** Drains accumulated typing batches. */
    fun flushBatches() {
        // Keys are copied under the lock and each flushed separately, so batches added during the
        // loop wait for the next flush.
        val ids = synchronized(lock) { inputBatches.keys.toList() }
        for (id in ids) flushInputBatch(id)
    }

    /** Flushes batches, forgets the fields in use and unregisters when idle. */
    fun onFlowFinished() {
        flushBatches()
        synchronized(lock) { activeFieldIds.clear() }
        unregisterIfIdle()
    }

    /** Remembers the resumed activity and registers the autofill callback if needed. */
    fun onActivityResumed(activity: Activity) {
        synchronized(lock) { currentActivity = WeakReference(activity) }
        maybeRegister()
    }

    /**
     * If the paused activity is the current one, flush pending batches, unregister,
     * and clear state so the next resumed activity is registered cleanly.
     */
    fun onActivityPaused(activity: Activity) {
        // Only a pause of the remembered activity tears down state; a pause from another activity
        // that was resumed later is ignored, so the current registration survives.
        val registered = synchronized(lock) { currentActivity?.get() === activity }
        if (!registered) return
        flushBatches()
        unregister()
        // Resolver is cleared too, so a host must call registerCustomCallback again for the next
        // activity.
        synchronized(lock) {
            activeFieldIds.clear()
            customResolver = null
            currentActivity = null
        }
    }

    /**
     * Host-supplied resolver for views the SDK cannot map itself (e.g. Compose/RN).
     *
     * @param activity Activity to register the autofill callback with.
     * @param resolver Maps `(view, virtualId)` of a system autofill event to a field id,
     *   or null to fall back to the single active field.
     */
    fun registerCustomCallback(
        activity: Activity,
        resolver: (View, Int?) -> String?,
    ) {
        synchronized(lock) {
            customResolver = resolver
            currentActivity = WeakReference(activity)
        }
        maybeRegister()
    }

    fun unregisterCustomCallback() {
        synchronized(lock) { customResolver = null }
        // Stays registered while any field is still active; only a later flow finish or pause
        // releases it.
        unregisterIfIdle()
    }

    // -------------------------------------------------------------------------

    private fun fieldUsed(fieldId: String) {
        synchronized(lock) { activeFieldIds.add(fieldId) }
        maybeRegister()
    }

    /**
     * Calls [AutofillManager.registerCallback] if there is a reason to be alive (a custom
     * resolver was registered, or some field is in use) and an activity is known.
     * No-op while a callback is already registered.
     */
    private fun maybeRegister() {
        // AutofillManager exists from API 26; below it the engine still emits field events but
        // never registers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val activity = synchronized(lock) {
            // The check and the early returns run under the lock, so a second caller cannot pass
            // while a registration is live; two racing callers that both pass before either stores
            // the manager can still both register.
            if (registeredManager != null) return
            if (customResolver == null && activeFieldIds.isEmpty()) return
            currentActivity?.get() ?: return
        }
        runCatching {
            // A null system service returns from the lambda without registering or logging.
            val mgr = activity.getSystemService(AutofillManager::class.java) ?: return
            val cb = object : AutofillManager.AutofillCallback() {
                override fun onAutofillEvent(view: View, event: Int) = dispatch(view, null, event)
                override fun onAutofillEvent(view: View, virtualId: Int, event: Int) =
                    dispatch(view, virtualId, event)
            }
            mgr.registerCallback(cb)
            synchronized(lock) {
                registeredManager = mgr
                registeredCallback = cb
            }
        }.onFailure { e ->
            tracker.logError("autofill callback registration failed: ${e.message?.take(100)}")
        }
    }

    /**
     * Calls [AutofillManager.unregisterCallback] if currently registered. Safe to call
     * when nothing is registered.
     */
    private fun unregister() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            // Manager and callback are taken and cleared in one locked step, so a concurrent
            // maybeRegister sees either the old pair or nothing, and the same callback is never
            // unregistered twice.
            val (mgr, cb) = synchronized(lock) {
                val pair = registeredManager to registeredCallback
                registeredManager = null
                registeredCallback = null
                pair
            }
            if (mgr != null && cb is AutofillManager.AutofillCallback) {
                mgr.unregisterCallback(cb)
            }
        }
    }

    private fun unregisterIfIdle() {
        val idle = synchronized(lock) { customResolver == null && activeFieldIds.isEmpty() }
        if (idle) unregister()
    }

    private fun dispatch(view: View, virtualId: Int?, event: Int) {
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val resolver = synchronized(lock) { customResolver }
            // A resolver returning null falls back to the only active field; with zero or two or
            // more active fields the event is reported with a null field id.
            val fieldId = resolver?.invoke(view, virtualId)
                // Fall back to "single active field" heuristic.
                ?: synchronized(lock) { activeFieldIds.singleOrNull() }
            when (event) {
                AutofillManager.AutofillCallback.EVENT_INPUT_SHOWN -> shown(fieldId)
                AutofillManager.AutofillCallback.EVENT_INPUT_HIDDEN -> hidden(fieldId)
                AutofillManager.AutofillCallback.EVENT_INPUT_UNAVAILABLE -> unavailable(fieldId)
            }
        }
    }

    private fun flushInputBatch(fieldId: String) {
        val b = synchronized(lock) { inputBatches.remove(fieldId) } ?: return
        // A batch holding a single small change has firstAt equal to lastAt, so it is reported
        // with duration 0.
        val dur = b.lastAt - b.firstAt
        tracker.low("input", fieldId, null, dur, b.firstAt)
    }
}
