package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/**
 * Wire-format representation of device and app information.
 */
@Serializable
internal data class WireDeviceInfoDataApp(
    val osName: String,
    val osVersion: String,
    val model: String? = null,
    val brand: String? = null,
    val appName: String? = null,
    val appVersion: String? = null,
    val deviceOwnerAuth: String? = null,
    val isBluetoothAvailable: Boolean? = null,
    val androidGooglePlayServicesVersion: String? = null,
    val locale: String? = null,
    val screen: WireAppScreen? = null,
)
