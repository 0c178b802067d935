/*
 * Maps stored strings to send policies; null or unrecognized strings fall back to ONCE_PER_DAY.
 */
package com.example.callbacksms

enum class SendPolicy(val value: String) {
    ONCE_PER_DAY("once_per_day"),
    EVERY_CALL_END("every_call_end"),
    BLOCKED("blocked");

    companion object {
        fun from(value: String?): SendPolicy {
            return entries.firstOrNull { it.value == value } ?: ONCE_PER_DAY
        }
    }
}
