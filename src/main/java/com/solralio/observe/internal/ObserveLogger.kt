package com.solralio.observe.internal

import android.util.Log

/** The SDK's log, under one tag; [debug] messages are written only while the flag is on. */
internal class ObserveLogger(val debug: Boolean) {

    fun debug(message: String) {
        if (debug) Log.d(TAG, message)
    }

    /**
     * Warnings and errors are written whatever [debug] says.
     */
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }

    private companion object {
        const val TAG = "SolralioObserve"
    }
}
