/*
 * Describes one plan by months and amount; productId defaults to null.
 */
package com.example.callbacksms.net

data class PlanOption(
    val months: Int,
    val amount: Int,
    val label: String,
    val productId: String? = null
)
