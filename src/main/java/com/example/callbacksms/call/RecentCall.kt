/*
 * One call's number, time, duration, type code and phone account.
 */
package com.example.callbacksms.call

data class RecentCall(
    val number: String,
    val dateMillis: Long,
    val durationSeconds: Long,
    val type: Int,
    val phoneAccountId: String?,
    val phoneAccountComponentName: String?
)
