package com.solralio.observe.operations

import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException

/**
 * Caps only the `message` text; a 500-character message is sent as its first 200 characters, and a
 * null message stays null.
 */
private const val RAW_ERROR_MESSAGE_MAX_LENGTH = 200

/**
 * Minimal, bounded `error` payload of the shape
 * `{error: {name, code, message}}`: the [Throwable.javaClass] simple name,
 * the `domError.type` code when available (passkey ceremonies),
 * else the full class name, and a bounded message summary, never
 * the full object.
 *
 * Used by the passkey ceremony operations.
 */
internal fun rawPlatformErrorData(error: Throwable): Map<String, Any?> = mapOf(
    "error" to mapOf(
        "name" to error.javaClass.simpleName,
        "code" to when (error) {
            is CreatePublicKeyCredentialDomException -> error.domError.type
            is GetPublicKeyCredentialDomException -> error.domError.type
            else -> error.javaClass.name
        },
        "message" to error.message?.take(RAW_ERROR_MESSAGE_MAX_LENGTH),
    ),
)
