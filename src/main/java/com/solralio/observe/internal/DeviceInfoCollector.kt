/*
 * Gathers a snapshot of app and device facts into one WireDeviceInfoDataApp. collect reads the
 * Build fields inline, then sends each slower probe through field, which runs it on one private
 * daemon thread under timeoutMs. If a probe times out or throws, its field becomes null and a
 * telemetry report is sent. Probes run strictly one after another, because each field call is
 * awaited before the next constructor argument is evaluated. The thread and its scope are torn
 * down in finally, whether the object is built or an error escapes.
 */
package com.solralio.observe.internal

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.solralio.observe.internal.telemetry.TelemetryBuffer
import com.solralio.observe.wire.WireAppScreen
import com.solralio.observe.wire.WireDeviceInfoDataApp
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout

/**
 * timeoutMs applies to each probe separately, so with seven probes and 500 ms the whole collect
 * can wait up to about 3.5 s.
 */
internal class DeviceInfoCollector(
    private val context: Context,
    private val telemetry: TelemetryBuffer,
    private val timeoutMs: Long,
) {
    /**
     * Collects the app data points one after another, each with its own timeout; on timeout / exception the field
     * turns into `null` (telemetry event is fired). The resulting object is guaranteed to be not `null` (but may
     * contain many `null`s).
     */
    suspend fun collect(): WireDeviceInfoDataApp {
        // Dedicated probe thread (daemon), closed again once collection is done.
        val probePool = Executors.newSingleThreadExecutor { r ->
            Thread(r, "solralio-observe-probe").apply { isDaemon = true }
        }
        val probeDispatcher = probePool.asCoroutineDispatcher()
        // A SupervisorJob keeps one failed probe from cancelling the scope, so the later probes
        // can still be launched on it.
        val probeScope = CoroutineScope(SupervisorJob() + probeDispatcher)
        try {
            return WireDeviceInfoDataApp(
                // Inline probes calling the Android API instantly.
                osName = "Android",
                osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                model = Build.MODEL,
                brand = Build.MANUFACTURER,
                // Probes that run on the probe thread, one after another, each with a timeout.
                appName = field(probeScope, "appName") { appName() },
                appVersion = field(probeScope, "appVersion") { appVersion() },
                deviceOwnerAuth = field(probeScope, "deviceOwnerAuth") { deviceOwnerAuth() },
                isBluetoothAvailable = field(probeScope, "isBluetoothAvailable") { bluetoothAvailable() },
                androidGooglePlayServicesVersion = field(probeScope, "gmsVersion") { gmsVersion() },
                locale = field(probeScope, "locale") { localeTag() },
                screen = field(probeScope, "screen") { screen() },
            )
        } finally {
            // Cancelling the scope signals any probe still running after a timeout; closing the
            // dispatcher then shuts down its executor, and the daemon flag keeps a stuck probe
            // thread from holding the process open.
            probeScope.cancel()
            probeDispatcher.close()
        }
    }

    /**
     * Coroutine cancellation does not interrupt blocking code, so a probe that hangs keeps the
     * single probe thread busy. The next probe then queues behind it and may use up its own
     * timeout while waiting.
     */
    internal suspend fun <T> field(probeScope: CoroutineScope, name: String, block: () -> T): T? {
        return try {
            // Starting the probe in probeScope rather than the caller's scope means its failure
            // surfaces only through await, where the outer catch can turn it into null.
            val deferred = probeScope.async { block() }
            try {
                withTimeout(timeoutMs) { deferred.await() }
            } catch (_: TimeoutCancellationException) {
                deferred.cancel()
                telemetry.report("error", "device info field $name timed out after ${timeoutMs}ms")
                null
            }
        } catch (t: Throwable) {
            // The message is cut to 100 characters, and a throwable without a message is logged as
            // "null".
            telemetry.report("error", "device info field $name failed: ${t.message?.take(100)}")
            null
        }
    }

    private fun appName(): String? {
        val info = context.applicationInfo ?: return null
        return context.packageManager.getApplicationLabel(info).toString()
    }

    private fun appVersion(): String? {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionName
    }

    /**
     * A biometric result takes precedence over the lock-screen code. For example, a secure
     * keyguard with strong biometrics gives "bio-strong", and the same keyguard without biometrics
     * gives "code". Below API 29 only "code" or "none" can result. A biometric failure falls back
     * to these values and does not null the whole field.
     */
    private fun deviceOwnerAuth(): String {
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val hasCode = keyguard?.isDeviceSecure ?: false
        val biometric = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                biometricClassApi30()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                biometricApi29()
            } else null
        } catch (t: Throwable) {
            telemetry.report("error", "biometric probe failed: ${t.message?.take(100)}")
            null
        }
        return biometric ?: when {
            hasCode -> "code"
            else -> "none"
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun biometricClassApi30(): String? {
        val mgr = context.getSystemService(BiometricManager::class.java) ?: return null
        // Strong is checked first, so a device that passes both checks reports "bio-strong".
        if (mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) return "bio-strong"
        if (mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) return "bio-weak"
        return null
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun biometricApi29(): String? {
        @Suppress("DEPRECATION")
        val mgr = context.getSystemService(BiometricManager::class.java) ?: return null
        // The class-less API 29 check can only report a generic "bio".
        return if (mgr.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) "bio" else null
    }

    private fun bluetoothAvailable(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)

    /**
     * Every throwable, including a missing package, is caught here, so a device without that
     * package yields null with no telemetry.
     */
    private fun gmsVersion(): String? = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(GMS_PACKAGE, 0).versionName
    } catch (_: Throwable) {
        null
    }

    private fun localeTag(): String? {
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Index 0 is the user's first preferred locale.
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
        return locale?.toLanguageTag()
    }

    private fun screen(): WireAppScreen? {
        val metrics = context.resources.displayMetrics ?: return null
        val density = metrics.density
        // This guard stops a division by zero; for example, 1080 px at density 2.625 gives about
        // 411.4 points.
        if (density <= 0f) return null
        return WireAppScreen(
            widthPoints = metrics.widthPixels / density,
            heightPoints = metrics.heightPixels / density,
            scale = density,
        )
    }

    private companion object {
        const val GMS_PACKAGE = "com.google.android.gms"
    }
}
