/*
 * Produces time-ordered UUID v7 strings by filling bytes from one shared SecureRandom, writing the
 * millisecond timestamp, version and variant bits over them, and then formatting them as hex.
 */
package com.solralio.observe.internal

import java.security.SecureRandom

/**
 * UUID v7（RFC 9562）：48-bit unix_ts_ms + 版本/变体位 + 随机位，输出 36 字符标准形态。
 */
internal object Uuid {
    private val random = SecureRandom()
    private val HEX = "0123456789abcdef".toCharArray()

    fun v7(now: Long = System.currentTimeMillis()): String {
        val b = ByteArray(16)
        // Bytes 0 to 5 are overwritten next, so only the low 48 bits of now survive.
        random.nextBytes(b)
        // unix_ts_ms 48-bit 大端。
        b[0] = (now ushr 40).toByte()
        b[1] = (now ushr 32).toByte()
        b[2] = (now ushr 24).toByte()
        b[3] = (now ushr 16).toByte()
        b[4] = (now ushr 8).toByte()
        b[5] = now.toByte()
        b[6] = ((b[6].toInt() and 0x0F) or 0x70).toByte() // 版本 7
        b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte() // RFC 变体 10
        val sb = StringBuilder(36)
        for (i in 0 until 16) {
            // Hyphens before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex grouping.
            if (i == 4 || i == 6 || i == 8 || i == 10) sb.append('-')
            val v = b[i].toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }
}
