package com.solralio.observe.wire

import kotlinx.serialization.Serializable

/** Device info with its wire field names. */
@Serializable
internal data class WireDeviceInfo(
    val type:                String                = "app",
    val clientEnvHandle:     String,
    val clientEnvHandleMeta: WireClientEnvHandleMeta,
    val tabId:               String?               = null,
    val data:                WireDeviceInfoDataApp? = null,
)
