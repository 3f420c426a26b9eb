/*
 * Recursively converts a value into maps, lists, strings and numbers. The output is bounded by
 * depth, breadth, cause depth, string length, a node count and a running byte budget. walk returns
 * scalars directly and passes other objects to walkObject. walkObject summarizes primitive arrays
 * and buffers, stops at the depth limit and detects cycles. It sends throwables, maps and
 * iterables or arrays back through walk for their children. The counters are mutable, so an
 * instance is for a single walk. Running past either budget throws RawErrorBudgetExceeded, which
 * the serializer catches.
 */
package com.solralio.observe

import androidx.credentials.exceptions.CreateCredentialCustomException
import androidx.credentials.exceptions.GetCredentialCustomException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlinx.serialization.json.JsonPrimitive

internal class RawErrorWalker(private val limits: RawErrorOptions) {
    /**
     * Identity set of the objects on the current path only, because walkObject removes each entry
     * on exit. Shared references that do not form a cycle are therefore walked again rather than
     * marked circular.
     */
    private val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    private var nodes = 0
    /**
     * Only strings passed through text are charged. Punctuation, numbers and the fixed markers are
     * not, so the serializer's final size check is still needed.
     */
    private var textBudget = limits.maxBytes

    fun walk(value: Any?, depth: Int, causeDepth: Int): Any? {
        // Every call counts, including nulls and scalars, so the 1025th visited value throws.
        if (++nodes > MAX_NODES) throw RawErrorBudgetExceeded()
        // Infinite floats and doubles fail the <= MAX_VALUE check, and so does NaN because it
        // compares false. They are emitted as strings, since JSON numbers cannot represent them.
        return when (value) {
            null -> null
            is Boolean -> value
            is String -> text(value)
            is Char -> text(value.toString())
            is Byte, is Short, is Int, is Long -> value
            is Float -> if (abs(value.toDouble()) <= Float.MAX_VALUE) value else text(value.toString())
            is Double -> if (abs(value) <= Double.MAX_VALUE) value else text(value.toString())
            else -> walkObject(value, depth, causeDepth)
        }
    }

    private fun walkObject(value: Any, depth: Int, causeDepth: Int): Any? {
        // Primitive arrays and ByteBuffers become only a size tag, for example a 3-element
        // IntArray gives "[IntArray(3)]".
        binarySize(value)?.let { return text("[${value.javaClass.simpleName}($it)]") }
        // Children are walked at depth - 1, so depth 0 still expands one object level. Objects
        // below that level show only their class name, while scalars below it still appear in
        // full.
        if (depth < 0) return text("[${value.javaClass.name}]")
        if (!seen.add(value)) return "[Circular]"
        return try {
            when (value) {
                is Throwable -> throwable(value, depth, causeDepth)
                is Map<*, *> -> map(value, depth, causeDepth)
                is Iterable<*> -> items(value.iterator(), depth, causeDepth)
                is Array<*> -> items(value.iterator(), depth, causeDepth)
                else -> text("[${value.javaClass.name}]")
            }
        } finally {
            seen.remove(value)
        }
    }

    private fun throwable(error: Throwable, depth: Int, causeDepth: Int): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        result["name"] = text(error.javaClass.simpleName)
        result["className"] = text(error.javaClass.name)
        error.message?.let { result["message"] = text(it) }
        credentialErrorCode(error)?.let { result["code"] = text(it) }
        (error as? GetCredentialCustomException)?.let { result["type"] = text(it.type) }
        (error as? CreateCredentialCustomException)?.let { result["type"] = text(it.type) }
        error.cause?.let {
            // A cause lowers both depth and causeDepth. With maxCauseDepth 3, three nested causes
            // are expanded and a fourth shows only its class name.
            result["cause"] = if (causeDepth > 0) walk(it, depth - 1, causeDepth - 1) else text("[${it.javaClass.name}]")
        }
        // Suppressed throwables keep the current causeDepth, while items lowers depth for each of
        // them.
        error.suppressed.takeIf { it.isNotEmpty() }?.let { result["suppressed"] = items(it.iterator(), depth, causeDepth) }
        if (limits.stack) {
            val frames = error.stackTrace
            // The joined stack goes through text as a whole, so it is capped at maxValueLength
            // overall, not only per frame.
            result["stack"] = text(
                frames.take(limits.maxStackFrames).joinToString("\n") {
                    it.toString().take(limits.maxValueLength)
                },
            )
            if (frames.size > limits.maxStackFrames) result["stackTruncated"] = true
        }
        return result
    }

    private fun map(value: Map<*, *>, depth: Int, causeDepth: Int): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val iterator = value.entries.iterator()
        var count = 0
        // Skipped entries still count toward maxBreadth, so non-string keys can use up the slots
        // meant for string keys.
        while (iterator.hasNext() && count < limits.maxBreadth) {
            val (key, child) = iterator.next()
            count++
            if (key !is String || (key == "stack" && !limits.stack)) continue
            result[text(key)] = walk(child, depth - 1, causeDepth)
        }
        if (iterator.hasNext()) result["…"] = "[Truncated]"
        return result
    }

    private fun items(iterator: Iterator<*>, depth: Int, causeDepth: Int): List<Any?> {
        val result = mutableListOf<Any?>()
        while (iterator.hasNext() && result.size < limits.maxBreadth) result.add(walk(iterator.next(), depth - 1, causeDepth))
        if (iterator.hasNext()) result.add("[Truncated]")
        return result
    }

    private fun text(value: String): String {
        var limit = minOf(value.length, limits.maxValueLength)
        // Backing off one char avoids splitting a surrogate pair. For example, an emoji that
        // straddles the cut is dropped whole before the ellipsis is added.
        if (limit < value.length && limit > 0 && Character.isHighSurrogate(value[limit - 1])) limit--
        val result = if (limit < value.length) value.take(limit) + "…" else value
        // The charge is the quoted, escaped JSON form, so strings with many escapes cost more than
        // their length.
        textBudget -= JsonPrimitive(result).toString().toByteArray(Charsets.UTF_8).size
        if (textBudget < 0) throw RawErrorBudgetExceeded()
        return result
    }

    @Suppress("CyclomaticComplexMethod")
    private fun binarySize(value: Any): Int? = when (value) {
        is ByteArray -> value.size
        is ShortArray -> value.size
        is IntArray -> value.size
        is LongArray -> value.size
        is FloatArray -> value.size
        is DoubleArray -> value.size
        is CharArray -> value.size
        is BooleanArray -> value.size
        is ByteBuffer -> value.remaining()
        else -> null
    }

    // Breadth, depth and the serialized byte budget constrain output size; this separately
    // bounds the number of visited nodes.
    private companion object { const val MAX_NODES = 1024 }
}
