package com.solralio.observe.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows the app's activities: the first started one brings the app to the foreground, the last
 * stopped one sends it to the background; resumes and pauses are handed on as they come.
 */
internal class AppForegroundWatcher(
    private val onForeground: () -> Unit,
    private val onBackground: () -> Unit,
    private val onResumed: (Activity) -> Unit,
    private val onPaused: (Activity) -> Unit,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Activities started and not yet stopped. Moving between activities keeps it above zero, since
     * the next one starts before the previous one stops.
     */
    private var started = 0

    fun register(application: Application) = application.registerActivityLifecycleCallbacks(this)

    fun unregister(application: Application) = application.unregisterActivityLifecycleCallbacks(this)

    override fun onActivityStarted(activity: Activity) {
        // Only the step from 0 to 1 reports the foreground.
        if (started++ == 0) onForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count at zero for a stop whose start came before registration.
        if (started > 0 && --started == 0) onBackground()
    }

    override fun onActivityResumed(activity: Activity) = onResumed(activity)

    override fun onActivityPaused(activity: Activity) = onPaused(activity)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
