package com.solralio.observe

/** Normalized error details; the message is capped at 500 chars. */
data class NormalizedError(
    val name: String? = null,
    val code: String? = null,
    val message: String? = null,
) {
    companion object {
        /**
         * A 600-char message is sent as its first 500 chars; a null message stays null.
         */
        private const val MAX_MESSAGE_LENGTH = 500

        /** Builds an error from the throwable's simple class name and truncated message. */
        fun from(throwable: Throwable): NormalizedError = NormalizedError(
            name = throwable.javaClass.simpleName,
            code = null,
            message = throwable.message?.take(MAX_MESSAGE_LENGTH),
        )
    }
}
