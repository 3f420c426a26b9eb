/*
 * Turns any value into a size-capped, JSON-ready map, and maps credential exceptions to error
 * codes. serializeRawError clamps the options and walks the value with a new RawErrorWalker,
 * starting at the configured depth. Each time the walk exceeds its budget or the encoded result is
 * larger than maxBytes, it lowers the depth by one and tries again. If even depth 0 fails, it
 * returns a type-only truncated marker. Any other throwable gives an unserializable marker
 * instead. Either marker becomes null when it also does not fit.
 */
package com.solralio.observe

import androidx.credentials.exceptions.CreateCredentialCustomException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import androidx.credentials.exceptions.restorecredential.CreateRestoreCredentialDomException
import com.solralio.observe.internal.JsonUtil

internal fun serializeRawError(value: Any?, options: RawErrorOptions = RawErrorOptions()): Map<String, Any?>? {
    val safe = options.copy(
        maxStackFrames = options.maxStackFrames.coerceIn(1, 100),
        depth = options.depth.coerceIn(0, 10),
        maxBreadth = options.maxBreadth.coerceIn(1, 1000),
        maxValueLength = options.maxValueLength.coerceIn(1, 10_000),
        maxCauseDepth = options.maxCauseDepth.coerceIn(0, 10),
        maxBytes = options.maxBytes.coerceIn(0, 64 * 1024),
    )
    // A zero byte cap leaves room for no output, so the function returns null before walking
    // anything.
    if (safe.maxBytes == 0) return null
    return try {
        val type = value?.javaClass?.name ?: "null"
        var depth = safe.depth
        while (depth >= 0) {
            val result = try {
                // A new walker for each attempt resets the node count, the text budget and the
                // seen set.
                mapOf("type" to type, "value" to RawErrorWalker(safe).walk(value, depth, safe.maxCauseDepth))
            } catch (_: RawErrorBudgetExceeded) {
                null
            }
            if (result != null && result.fits(safe.maxBytes)) return result
            depth--
        }
        mapOf("type" to type, "truncated" to true).takeIf { it.fits(safe.maxBytes) }
    } catch (_: Throwable) {
        mapOf("type" to "unserializable").takeIf { it.fits(safe.maxBytes) }
    }
}

/**
 * Size is measured in UTF-8 bytes of the encoded JSON text, the same unit as maxBytes.
 */
private fun Map<String, Any?>.fits(maxBytes: Int): Boolean =
    JsonUtil.toJsonObject(this).toString().toByteArray(Charsets.UTF_8).size <= maxBytes

/**
 * Extracts the WebAuthn error code (DOM `type` or custom exception `type`) from a throwable;
 * other credential exceptions yield their class name.
 */
internal fun credentialErrorCode(error: Throwable): String? = when (error) {
    is CreatePublicKeyCredentialDomException -> error.domError.type
    is GetPublicKeyCredentialDomException -> error.domError.type
    is CreateRestoreCredentialDomException -> error.domError.type
    is CreateCredentialCustomException -> error.type
    is GetCredentialCustomException -> error.type
    is CreateCredentialException, is GetCredentialException -> error.javaClass.name
    else -> null
}
