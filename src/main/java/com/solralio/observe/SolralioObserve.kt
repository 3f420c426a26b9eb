package com.solralio.observe

import android.content.Context
import com.solralio.observe.internal.ObserveLogger
import com.solralio.observe.internal.ProcessInfo
import java.util.concurrent.CountDownLatch

/**
 * SolralioObserve — static facade and entry point of the SDK. [init] is
 * idempotent and synchronous; after [destroy] a new [init] creates a fresh tracker.
 */
object SolralioObserve {

    /**
     * Latch returned by the previous tracker's destroy; it is handed to the next tracker's start
     * so a re-init can wait on the old shutdown.
     */
    private var shutdown: CountDownLatch? = null

    @JvmStatic
    @Volatile
    var tracker: ObserveTracker? = null
        private set

    /**
     * Creates the singleton [ObserveTracker]. Validates [options] (projectId +
     * an `http(s)` apiBaseUrl without a trailing slash) and the process gate —
     * on any violation the SDK stays disabled (no throw) and `null` is returned.
     * Idempotent: a second call returns the existing tracker.
     */
    @JvmStatic
    fun init(context: Context, options: ObserveOptions): ObserveTracker? {
        return try {
            // Fast path without the lock; the volatile read makes an existing tracker visible, and
            // the locked block below rechecks before creating.
            tracker?.let { return it }
            val logger = ObserveLogger(options.debug)
            // Only a prefix check: "https" also passes, and any other scheme makes the SDK stay
            // disabled.
            if (options.projectId.isBlank() || !options.apiBaseUrl.startsWith("http")) {
                logger.error("invalid options: projectId and an http(s) apiBaseUrl are required; SDK stays disabled")
                return null
            }
            if (options.apiBaseUrl.endsWith("/")) {
                logger.error("apiBaseUrl must not end with '/'; SDK stays disabled")
                return null
            }
            // Runs before any tracker exists, so a process that is not the expected one never
            // starts the tracker.
            if (!ProcessInfo.isExpectedProcess(context, options.processName)) {
                logger.warn("not the expected process; SDK stays disabled in this process")
                return null
            }
            // Double-checked creation so concurrent init calls start at most one tracker.
            synchronized(SolralioObserve) {
                tracker ?: ObserveTracker(context, options).also {
                    it.start(shutdown)
                    tracker = it
                }
            }
        } catch (t: Throwable) {
            // Logging itself is wrapped so a failure while reporting can never escape to the host
            // app.
            runCatching { ObserveLogger(false).error("init failed", t) }
            null
        }
    }

    /** Tears down the tracker and keeps its shutdown latch for a later init. */
    @JvmStatic
    fun destroy() {
        try {
            synchronized(SolralioObserve) {
                tracker?.let {
                    // Kept across destroy so a later init passes it to the new tracker.
                    shutdown = it.destroy()
                    tracker = null
                }
            }
        } catch (_: Throwable) {
            // never crash the host
        }
    }
}
