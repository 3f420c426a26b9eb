/*
 * Builds SDK settings from a JSON text while tolerating bad input field by field. parse turns the
 * body into a JsonObject and reads each field through the private extension readers below. Those
 * readers fall back to the DEFAULT value when a field is missing or has the wrong type, and
 * numbers are then clamped into fixed ranges. Only a body that is not a JSON object makes parse
 * return null.
 */
package com.solralio.observe.internal

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/**
 * SDK 旋钮配置。
 *
 * - [DEFAULT]：构造器默认值即开箱默认。
 * - 解析宽容：未知字段丢弃；单个字段缺失或类型不符时回退默认值，数值字段再按范围 clamp。
 */
internal data class SdkConfig(
    val version: String = "",
    val flushIntervalMs: Long = 2_000,
    val sessionInactivityMs: Long = 30 * 60_000L,
    val telemetry: Boolean = true,
    val flushOnTelemetry: Boolean = false,
    val flushOnFlowTypeFinished: List<String> = emptyList(),
    val deviceInfoCollectorTimeoutMs: Long = 1_000,
    val flushOnBackground: Boolean = true,
    val lows: Boolean = true,
    // 重试次数与退避延迟，来自嵌套的 retry 对象。
    val retryMaxAttempts: Int = 1,
    val retryBaseDelayMs: Long = 0,
    val retryMaxDelayMs: Long = 0,
) {
    companion object {
        /** 配置请求头名。 */
        const val REQUEST_HEADER = "X-Solralio-Observe-Config"

        /** flushOnFlowTypeFinished 最多保留的条目数，超出部分截断而非整体拒收。 */
        private const val MAX_FLUSH_FLOW_TYPES = 20

        val DEFAULT = SdkConfig()

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * 宽容解析：body 不是合法的 JSON 对象时返回 null；各字段按名取值，
         * 缺失/类型不符单字段回退默认，**不**因个别字段错误拒收整条。
         */
        fun parse(body: String): SdkConfig? {
            // Malformed JSON and a valid non-object root such as an array both throw here, and the
            // catch turns either into a null result.
            val root = try {
                json.parseToJsonElement(body).jsonObject
            } catch (e: Throwable) {
                null
            } ?: return null

            val d = DEFAULT
            // Each number is read and then clamped: flushIntervalMs 50 becomes 200 and 120000
            // becomes 60000, while a missing field takes its default, which already lies in range.
            return SdkConfig(
                version = root.string("version").orEmpty(),
                flushIntervalMs = root.long("flushIntervalMs", d.flushIntervalMs)
                    .coerceIn(200, 60_000),
                sessionInactivityMs = root.long("sessionInactivityMs", d.sessionInactivityMs)
                    .coerceIn(60_000, 86_400_000),
                telemetry = root.boolean("telemetry", d.telemetry),
                flushOnTelemetry = root.boolean("flushOnTelemetry", d.flushOnTelemetry),
                flushOnFlowTypeFinished = root.stringList("flushOnFlowTypeFinished")
                    .take(MAX_FLUSH_FLOW_TYPES),
                deviceInfoCollectorTimeoutMs = root
                    .long("deviceInfoCollectorTimeoutMs", d.deviceInfoCollectorTimeoutMs)
                    .coerceIn(100, 10_000),
                flushOnBackground = root.boolean("flushOnBackground", d.flushOnBackground),
                lows = root.boolean("lows", d.lows),
                // retry 对象缺失时用默认值；存在时各字段缺失按 0 取值，再 clamp：
                // 次数 [1,10]、baseDelay [0,60_000]ms、maxDelay [0,300_000]ms。
                retryMaxAttempts = root.obj("retry")?.long("maxAttempts", 0L)
                    ?.coerceIn(1, 10)?.toInt() ?: d.retryMaxAttempts,
                retryBaseDelayMs = root.obj("retry")?.long("baseDelayMs", 0L)
                    ?.coerceIn(0, 60_000) ?: d.retryBaseDelayMs,
                retryMaxDelayMs = root.obj("retry")?.long("maxDelayMs", 0L)
                    ?.coerceIn(0, 300_000) ?: d.retryMaxDelayMs,
            )
        }

        /** 字段缺失或非基本类型 → null。 */
        private fun JsonObject.string(key: String): String? =
            try { this[key]?.let { it.jsonPrimitive.content } } catch (e: Throwable) { null }

        private fun JsonObject.long(key: String, default: Long): Long =
            try {
                // Quoted values are rejected at once, so "5000" falls back to the default. An
                // integer literal is taken as is, and 2500.7 goes through the double path to 2500.
                // A literal like 1e30 saturates to Long.MAX_VALUE in toLong and is clamped by the
                // caller. JSON null and true yield no double, and an object or array throws into
                // the catch; all of these give the default.
                this[key]?.jsonPrimitive?.takeUnless { it.isString }?.let { p ->
                    p.longOrNull ?: if (!p.isString) {
                        // 非整数的数字按 double 解析后截断；非有限值（Inf/NaN）视为无效，回退默认。
                        p.content.toDoubleOrNull()
                            ?.takeIf { abs(it) <= Double.MAX_VALUE }
                            ?.toLong()
                    } else null
                }
            } catch (e: Throwable) {
                null
            } ?: default

        private fun JsonObject.boolean(key: String, default: Boolean): Boolean =
            try {
                // A primitive that booleanOrNull can't read as a boolean gives the default, and an
                // object or array throws and is caught.
                this[key]?.jsonPrimitive?.booleanOrNull ?: default
            } catch (e: Throwable) {
                default
            }

        /** 取嵌套 JsonObject（如 `retry`）；缺失/非 object → null。 */
        private fun JsonObject.obj(key: String): JsonObject? =
            try {
                // This is looked up once per retry field, so an empty retry {} yields attempts 1
                // (0 clamped up), base 0 and max 0.
                this[key]?.jsonObject
            } catch (e: Throwable) {
                null
            }

        private fun JsonObject.stringList(key: String): List<String> =
            try {
                // Each element's text is kept, so numbers become strings. A single object or array
                // element throws and empties the whole list, and the caller then keeps the first
                // 20 entries.
                this[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.content }
            } catch (e: Throwable) {
                null
            } ?: emptyList()
    }
}
