/*
 * Holds the send decision and a message explaining why it was allowed or blocked.
 */
package com.example.callbacksms.sms

data class CallSubscriptionDecision(
    val canSend: Boolean,
    val message: String
)
