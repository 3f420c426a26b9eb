package com.solralio.observe.internal

/** One id per process, sent as the events' tabId. */
private val PROCESS_ID = Uuid.v7()

/**
 * The session events are sent under: restored across restarts while it stays active, replaced
 * after [inactivityMs] without activity. Its id, next seq and last activity live in [prefs].
 */
internal class SessionManager(
    private val prefs: ObservePrefs,
    private val inactivityMs: () -> Long,
) {
    // Set by start() or reset(); reading it before either throws.
    lateinit var sessionId: String
        private set

    // One value for the whole process, so a destroy and a new init keep the same tabId.
    val processId: String = PROCESS_ID

    /** Restores the stored session when it is still active, else begins a new one. */
    fun start() {
        val stored = prefs.sessionId
        if (stored != null && !inactive()) sessionId = stored else reset()
    }

    /** The session's next sequence number; marks activity now. */
    fun nextSeq(): Long {
        // Returns the stored value and saves the next: after a reset, the first call gives 0, the
        // second 1.
        val seq = prefs.sessionSeq
        prefs.sessionSeq = seq + 1
        prefs.sessionLastActivityAt = System.currentTimeMillis()
        return seq
    }

    /** Begins a new session when the last activity is [inactivityMs] or more ago. */
    fun checkRotation() {
        if (inactive()) reset()
    }

    /** Begins a new session and returns its id. */
    fun reset(): String {
        sessionId = Uuid.v7()
        prefs.sessionId = sessionId
        prefs.sessionSeq = 0
        prefs.sessionLastActivityAt = System.currentTimeMillis()
        return sessionId
    }

    // Reaching the limit is enough: with 30 minutes, activity exactly 30 minutes ago already
    // counts as inactive.
    private fun inactive(): Boolean = System.currentTimeMillis() - prefs.sessionLastActivityAt >= inactivityMs()
}
