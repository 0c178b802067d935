/*
 * Groups payment settings with three plan lists: plans, then oneStoreProducts and playProducts,
 * each of the last two paired with its own enable flag.
 */
package com.example.callbacksms.net

data class PaymentInfoResponse(
    val ok: Boolean,
    val paymentEnabled: Boolean,
    val paymentMessage: String?,
    val paymentAccountText: String,
    val plans: List<PlanOption>,
    val oneStoreIapEnabled: Boolean,
    val oneStorePublicKey: String?,
    val oneStoreProducts: List<PlanOption>,
    val playBillingEnabled: Boolean,
    val playProducts: List<PlanOption>,
    val message: String?
)
