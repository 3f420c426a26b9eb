package com.solralio.observe.internal

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Make request bodies safe to ship to ingest. WebAuthn produces one-time
 * artifacts (auth signature, enrollment challenge) that should never reach
 * ingest; this scrubs them at the wire boundary so app code doesn't have to.
 */
object WebAuthnSanitizer {

    /**
     * Sanitize a request body. Always returns a new object; string fields under
     * a known WebAuthn argument-name carrying ceremony data are transformed.
     *
     * @param obj The request body the host has buffered for redaction.
     *   Non-WebAuthn payloads keep their content.
     */
    fun sanitize(obj: JsonObject): JsonObject {
        // associate keeps entry order, so output key order matches the input.
        val transformed = obj.entries.associate { (key, value) ->
            key to sanitizeByKey(key, value)
        }
        return JsonObject(transformed)
    }

    /**
     * Dispatch on the JSON key — the host names the WebAuthn argument it has
     * buffered, so we strip the right artifact for the right reason.
     *  - `assertionResponse` (auth): the signature authorizes one login. Drop it.
     *  - `attestationResponse` (enroll): replace `clientDataJSON` with a
     *    same-shape neutral placeholder so the one-time challenge string never
     *    crosses the network boundary.
     *  - `attestationOptions` (enroll): the `challenge` echoes the server-issued
     *    per-ceremony nonce. Replace it with the `redacted` sentinel so the
     *    challenge value never reaches the wire.
     *  - any other string field: pass through untouched.
     *  - objects, and objects directly inside arrays: recurse so nested WebAuthn
     *    payloads get sanitized.
     */
    private fun sanitizeByKey(key: String, value: JsonElement): JsonElement {
        return when {
            value is JsonObject -> sanitize(value)
            // Only objects directly inside an array are sanitized; nested arrays and strings
            // inside arrays pass through unchanged, since array items carry no key to dispatch on.
            value is JsonArray -> JsonArray(value.map { if (it is JsonObject) sanitize(it) else it })
            // Dispatch applies only to string values; an object under "assertionResponse" is
            // recursed into generically, not stripped.
            value is JsonPrimitive && value.isString -> when (key) {
                "assertionResponse" -> JsonPrimitive(stripSignature(value.content))
                "attestationResponse" -> JsonPrimitive(neutralizeEnrollmentChallenge(value.content))
                "attestationOptions" -> JsonPrimitive(redactOptionsChallenge(value.content))
                else -> value
            }
            // Numbers, bools, nulls — nothing to do.
            else -> value
        }
    }

    /**
     * If "response" is missing or not an object, the parsed object is returned as is but still
     * re-encoded, so formatting may differ from the input.
     */
    private fun stripSignature(raw: String): String = transform(raw) { obj ->
        val response = obj["response"] as? JsonObject ?: return@transform obj
        val filtered = response.filterKeys { it != "signature" }
        // Map plus pair overwrites the existing "response" key while keeping all other top-level
        // fields.
        JsonObject(obj + ("response" to JsonObject(filtered)))
    }

    private fun neutralizeEnrollmentChallenge(raw: String): String = transform(raw) { obj ->
        val response = obj["response"] as? JsonObject ?: return@transform obj
        // The placeholder is added even when the response had no clientDataJSON, so enrollment
        // output always carries one.
        val replaced = response + ("clientDataJSON" to JsonPrimitive(NEUTRAL_CLIENT_DATA_JSON))
        JsonObject(obj + ("response" to JsonObject(replaced)))
    }

    /**
     * Replace the per-ceremony `challenge` in a registration/authentication
     * options object with the sentinel.
     */
    private fun redactOptionsChallenge(raw: String): String = transform(raw) { obj ->
        if (!obj.containsKey("challenge")) obj
        else JsonObject(obj + ("challenge" to JsonPrimitive(REDACTED_CHALLENGE)))
    }

    /**
     * Any failure, whether parse error, a root that is not an object, or an exception from block,
     * replaces the whole field with REDACTED rather than passing the raw string through.
     */
    private fun transform(raw: String, block: (JsonObject) -> JsonObject): String = try {
        val root = json.parseToJsonElement(raw).jsonObject
        json.encodeToString(JsonObject.serializer(), block(root))
    } catch (_: Throwable) {
        // Defense-in-depth: a malformed JSON string in one field must not abort
        // sanitization for any sibling.
        REDACTED
    }

    /**
     * ignoreUnknownKeys has no effect on parseToJsonElement or on encoding a JsonObject.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * base64url-encoded minimal `clientDataJSON` for the `create` ceremony
     * type, pre-encoded at class-init. Used as a placeholder; the real
     * challenge is dropped.
     *
     * Encoded with `Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING`.
     */
    private val NEUTRAL_CLIENT_DATA_JSON: String =
        Base64.encodeToString(
            "{\"type\":\"webauthn.create\",\"challenge\":\"\",\"origin\":\"\"}"
                .toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )

    private const val REDACTED = "[redacted]"
    private const val REDACTED_CHALLENGE = "redacted"
}
