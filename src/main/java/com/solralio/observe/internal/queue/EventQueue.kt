package com.solralio.observe.internal.queue

import com.solralio.observe.internal.SdkConfig

private const val MAX_BACKOFF_EXPONENT = 16

/** Backoff delay for the [attempt]-th consecutive failure (1-based), capped at the configured max. */
internal fun backoffFor(
    attempt: Int,
    cfg: SdkConfig,
): Long {
    val exp = (attempt - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
    // With base 500 ms, attempt 1 waits 500, attempt 3 waits 2000; the exponent cap of 16 stops
    // the shift from overflowing before the max delay applies.
    return (cfg.retryBaseDelayMs shl exp).coerceAtMost(cfg.retryMaxDelayMs)
}
