/*
 * Stores the SDK's state as typed properties over one private SharedPreferences file. Each getter
 * reads its key on every access, and each setter writes it with apply(), so this object caches
 * nothing. A key that is absent reads as null for strings and as 0 for longs.
 */
package com.solralio.observe.internal

import android.content.Context

/** The SDK's persisted state, in its own SharedPreferences file. */
internal class ObservePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("solralio_observe", Context.MODE_PRIVATE)

    /** The last config body the collector returned. */
    var sdkConfigJson: String?
        get() = prefs.getString("sdk_config", null)
        set(value) = prefs.edit().putString("sdk_config", value).apply()

    var clientEnvHandle: String?
        get() = prefs.getString("client_env_handle", null)
        set(value) = prefs.edit().putString("client_env_handle", value).apply()

    var clientEnvHandleCreatedAt: Long
        get() = prefs.getLong("client_env_handle_created_at", 0)
        set(value) = prefs.edit().putLong("client_env_handle_created_at", value).apply()

    var sessionId: String?
        get() = prefs.getString("session_id", null)
        set(value) = prefs.edit().putString("session_id", value).apply()

    /** The next sequence number of the session. */
    var sessionSeq: Long
        get() = prefs.getLong("session_seq", 0)
        set(value) = prefs.edit().putLong("session_seq", value).apply()

    /**
     * SessionManager compares this with the current time to decide rotation. A value of 0, which
     * is what an unwritten key reads as, puts the last activity at the epoch, so the stored
     * session counts as inactive.
     */
    var sessionLastActivityAt: Long
        get() = prefs.getLong("session_last_activity_at", 0)
        set(value) = prefs.edit().putLong("session_last_activity_at", value).apply()
}
