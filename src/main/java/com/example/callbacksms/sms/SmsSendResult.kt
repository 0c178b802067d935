/*
 * Pairs whether a send request succeeded with a message describing the outcome.
 */
package com.example.callbacksms.sms

data class SmsSendResult(
    val success: Boolean,
    val message: String,
)
