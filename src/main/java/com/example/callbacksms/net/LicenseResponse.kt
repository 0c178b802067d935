/*
 * Holds license status, payment and expiry details, and derives approval and pending-payment flags
 * from them.
 */
package com.example.callbacksms.net

data class LicenseResponse(
    val ok: Boolean,
    val status: String,
    val paymentStatus: String?,
    val planMonths: Int?,
    val paymentAmount: Int?,
    val expiresAt: String?,
    val daysUntilExpiry: Int?,
    val paymentEnabled: Boolean,
    val paymentMessage: String?,
    val requiresPaymentForm: Boolean,
    val showPaymentForm: Boolean,
    val message: String?
) {
    /**
     * Needs ok true and a status of exactly APPROVED or TRIAL; the comparison is case-sensitive.
     */
    val isApproved: Boolean
        get() = ok && (status == "APPROVED" || status == "TRIAL")

    val isPaymentPending: Boolean
        get() = paymentStatus == "PENDING"
}
