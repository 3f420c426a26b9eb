package com.solralio.observe.internal

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/** The process gate of [com.solralio.observe.SolralioObserve.init]. */
internal object ProcessInfo {

    /**
     * True when this process is [processName], or the app's main process (named after the
     * package) when [processName] is null.
     */
    fun isExpectedProcess(context: Context, processName: String?): Boolean =
        currentProcessName(context) == (processName ?: context.packageName)

    /**
     * Null when no name is found, and null never matches, so the check fails.
     */
    private fun currentProcessName(context: Context): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Available from API 28; older versions look this process up by pid among the running
            // ones.
            Application.getProcessName()
        } else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
}
