/*
 * Carries a success flag and a message string as one immutable value.
 */
package com.example.callbacksms.net

data class ApiResponse(
    val ok: Boolean,
    val message: String
)
