/*
 * Keeps the app's settings and call-handling state in one private SharedPreferences file, with
 * each property mapped to its own key and each getter falling back to a fixed default when the key
 * has never been written. Each setter opens its own editor and calls apply(), so the new value is
 * visible to later reads at once and reaches disk in the background. The grouped methods write
 * several related keys through one editor so they land together: the send status with its time,
 * the license fields, the consent flag with its time, and the product ids. Product ids are stored
 * under keys built from the month count, and a built-in id is returned when none is stored.
 */
package com.example.callbacksms.prefs

import android.content.Context
import android.content.SharedPreferences
import com.example.callbacksms.SendPolicy
import com.example.callbacksms.net.LicenseResponse
import com.example.callbacksms.net.PlanOption

class AppPrefs(context: Context) {
    /**
     * The application context is used so this object never holds on to the caller's Activity or
     * Service context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("callback_sms_settings", Context.MODE_PRIVATE)

    /**
     * getString is typed as nullable, so the elvis keeps this property non-null even though the
     * default is already empty.
     */
    var callbackText: String
        get() = prefs.getString(KEY_TEXT, "") ?: ""
        set(value) { prefs.edit().putString(KEY_TEXT, value).apply() }

    /**
     * Null means no image is chosen; putString with null removes the key, so writing null brings
     * the getter back to null.
     */
    var imageUri: String?
        get() = prefs.getString(KEY_IMAGE, null)
        set(value) { prefs.edit().putString(KEY_IMAGE, value).apply() }

    var depositorName: String
        get() = prefs.getString(KEY_DEPOSITOR_NAME, "") ?: ""
        set(value) { prefs.edit().putString(KEY_DEPOSITOR_NAME, value).apply() }

    /**
     * Until a value is stored, the getter returns a fixed placeholder message rather than an empty
     * string.
     */
    var paymentAccountText: String
        get() = prefs.getString(KEY_PAYMENT_ACCOUNT_TEXT, "계좌정보를 불러오는 중입니다.") ?: "계좌정보를 불러오는 중입니다."
        set(value) { prefs.edit().putString(KEY_PAYMENT_ACCOUNT_TEXT, value).apply() }

    /**
     * Defaults to 1, which the product id tables below map to the first id through their else
     * branch.
     */
    var selectedPlanMonths: Int
        get() = prefs.getInt(KEY_SELECTED_PLAN_MONTHS, 1)
        set(value) { prefs.edit().putInt(KEY_SELECTED_PLAN_MONTHS, value).apply() }

    /**
     * Stored as the policy's value string; when the key is missing, null is passed, so
     * SendPolicy.from alone decides the default policy.
     */
    var sendPolicy: SendPolicy
        get() = SendPolicy.from(prefs.getString(KEY_SEND_POLICY, null))
        set(value) { prefs.edit().putString(KEY_SEND_POLICY, value.value).apply() }

    var sendOnMissedOrRejected: Boolean
        get() = prefs.getBoolean(KEY_SEND_ON_MISSED_REJECTED, false)
        set(value) { prefs.edit().putBoolean(KEY_SEND_ON_MISSED_REJECTED, value).apply() }

    /**
     * -1 stands for no stored selection.
     */
    var selectedSubscriptionId: Int
        get() = prefs.getInt(KEY_SELECTED_SUB_ID, -1)
        set(value) { prefs.edit().putInt(KEY_SELECTED_SUB_ID, value).apply() }

    var selectedSubscriptionLabel: String
        get() = prefs.getString(KEY_SELECTED_SUB_LABEL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_SELECTED_SUB_LABEL, value).apply() }

    /**
     * On by default, so it stays active until it is explicitly turned off.
     */
    var blockMismatchedCallSubscription: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_MISMATCHED_CALL_SUB, true)
        set(value) { prefs.edit().putBoolean(KEY_BLOCK_MISMATCHED_CALL_SUB, value).apply() }

    /**
     * Reads "UNKNOWN" until saveLicense or the setter writes a status.
     */
    var licenseStatus: String
        get() = prefs.getString(KEY_LICENSE_STATUS, "UNKNOWN") ?: "UNKNOWN"
        set(value) { prefs.edit().putString(KEY_LICENSE_STATUS, value).apply() }

    var licenseExpiresAt: String?
        get() = prefs.getString(KEY_LICENSE_EXPIRES_AT, null)
        set(value) { prefs.edit().putString(KEY_LICENSE_EXPIRES_AT, value).apply() }

    /**
     * This flag and the two below default to true until the first license response overwrites
     * them.
     */
    var showPaymentForm: Boolean
        get() = prefs.getBoolean(KEY_SHOW_PAYMENT_FORM, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_PAYMENT_FORM, value).apply() }

    var requiresPaymentForm: Boolean
        get() = prefs.getBoolean(KEY_REQUIRES_PAYMENT_FORM, true)
        set(value) { prefs.edit().putBoolean(KEY_REQUIRES_PAYMENT_FORM, value).apply() }

    var paymentEnabled: Boolean
        get() = prefs.getBoolean(KEY_PAYMENT_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_PAYMENT_ENABLED, value).apply() }

    var paymentMessage: String
        get() = prefs.getString(KEY_PAYMENT_MESSAGE, "") ?: ""
        set(value) { prefs.edit().putString(KEY_PAYMENT_MESSAGE, value).apply() }

    /**
     * Both billing flags, this one and playBillingEnabled, default to false.
     */
    var oneStoreIapEnabled: Boolean
        get() = prefs.getBoolean(KEY_ONESTORE_IAP_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_ONESTORE_IAP_ENABLED, value).apply() }

    var oneStorePublicKey: String
        get() = prefs.getString(KEY_ONESTORE_PUBLIC_KEY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_ONESTORE_PUBLIC_KEY, value).apply() }

    var playBillingEnabled: Boolean
        get() = prefs.getBoolean(KEY_PLAY_BILLING_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_PLAY_BILLING_ENABLED, value).apply() }

    var lastExpiryReminderDate: String?
        get() = prefs.getString(KEY_LAST_EXPIRY_REMINDER_DATE, null)
        set(value) { prefs.edit().putString(KEY_LAST_EXPIRY_REMINDER_DATE, value).apply() }

    var lastCallWasOffhook: Boolean
        get() = prefs.getBoolean(KEY_LAST_CALL_WAS_OFFHOOK, false)
        set(value) { prefs.edit().putBoolean(KEY_LAST_CALL_WAS_OFFHOOK, value).apply() }

    var lastKnownCallNumber: String?
        get() = prefs.getString(KEY_LAST_KNOWN_CALL_NUMBER, null)
        set(value) { prefs.edit().putString(KEY_LAST_KNOWN_CALL_NUMBER, value).apply() }

    var lastCallReachedOffhook: Boolean
        get() = prefs.getBoolean(KEY_LAST_CALL_REACHED_OFFHOOK, false)
        set(value) { prefs.edit().putBoolean(KEY_LAST_CALL_REACHED_OFFHOOK, value).apply() }

    /**
     * This and the other Long timestamps read 0 until they are first written.
     */
    var lastProcessedCallDateMillis: Long
        get() = prefs.getLong(KEY_LAST_PROCESSED_CALL_DATE, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_PROCESSED_CALL_DATE, value).apply() }

    var lastHandledIdleEventAtMillis: Long
        get() = prefs.getLong(KEY_LAST_HANDLED_IDLE_EVENT_AT, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_HANDLED_IDLE_EVENT_AT, value).apply() }

    /**
     * Normally written together with lastSendStatusAtMillis by recordSendStatus, and a fixed
     * placeholder until then.
     */
    var lastSendStatusText: String
        get() = prefs.getString(KEY_LAST_SEND_STATUS_TEXT, "아직 발송 기록이 없습니다.") ?: "아직 발송 기록이 없습니다."
        set(value) { prefs.edit().putString(KEY_LAST_SEND_STATUS_TEXT, value).apply() }

    var lastSendStatusAtMillis: Long
        get() = prefs.getLong(KEY_LAST_SEND_STATUS_AT, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_SEND_STATUS_AT, value).apply() }

    var serviceConsentAccepted: Boolean
        get() = prefs.getBoolean(KEY_SERVICE_CONSENT_ACCEPTED, false)
        set(value) { prefs.edit().putBoolean(KEY_SERVICE_CONSENT_ACCEPTED, value).apply() }

    var serviceConsentAcceptedAtMillis: Long
        get() = prefs.getLong(KEY_SERVICE_CONSENT_ACCEPTED_AT, 0L)
        set(value) { prefs.edit().putLong(KEY_SERVICE_CONSENT_ACCEPTED_AT, value).apply() }

    /**
     * One editor writes both keys, so the text and its time never come from different calls; the
     * time is the wall clock when this method runs.
     */
    fun recordSendStatus(message: String) {
        prefs.edit().putString(KEY_LAST_SEND_STATUS_TEXT, message).putLong(KEY_LAST_SEND_STATUS_AT, System.currentTimeMillis()).apply()
    }

    /**
     * All license fields go through one apply. A null expiresAt removes the stored date, so
     * licenseExpiresAt reads null again, and a null paymentMessage is stored as "" to match the
     * getter's default.
     */
    fun saveLicense(response: LicenseResponse) {
        prefs.edit()
            .putString(KEY_LICENSE_STATUS, response.status)
            .putString(KEY_LICENSE_EXPIRES_AT, response.expiresAt)
            .putBoolean(KEY_REQUIRES_PAYMENT_FORM, response.requiresPaymentForm)
            .putBoolean(KEY_SHOW_PAYMENT_FORM, response.showPaymentForm)
            .putBoolean(KEY_PAYMENT_ENABLED, response.paymentEnabled)
            .putString(KEY_PAYMENT_MESSAGE, response.paymentMessage ?: "")
            .apply()
    }

    /**
     * Only entries with a non-blank productId are written. A blank or null id leaves any earlier
     * id for that month in place, and months missing from the list are not cleared; for example,
     * months=3 with productId " " leaves onestore_product_3 unchanged.
     */
    fun saveOneStoreProducts(products: List<PlanOption>) {
        val editor = prefs.edit()
        products.forEach {
            val productId = it.productId.orEmpty()
            if (productId.isNotBlank()) editor.putString(oneStoreProductKey(it.months), productId)
        }
        editor.apply()
    }

    /**
     * The default is given both to getString and to the elvis, because getString is typed as
     * nullable.
     */
    fun oneStoreProductId(months: Int): String {
        return prefs.getString(oneStoreProductKey(months), defaultOneStoreProductId(months)) ?: defaultOneStoreProductId(months)
    }

    /**
     * Follows the same rule as saveOneStoreProducts: blank ids are skipped and keys that are not
     * in the list stay as they are.
     */
    fun savePlayProducts(products: List<PlanOption>) {
        val editor = prefs.edit()
        products.forEach {
            val productId = it.productId.orEmpty()
            if (productId.isNotBlank()) editor.putString(playProductKey(it.months), productId)
        }
        editor.apply()
    }

    /**
     * For example, with nothing stored, playProductId(6) returns "skyhue3" and playProductId(2)
     * returns "skyhue1".
     */
    fun playProductId(months: Int): String {
        return prefs.getString(playProductKey(months), defaultPlayProductId(months)) ?: defaultPlayProductId(months)
    }

    /**
     * The flag and its time are written in one apply, so a true flag always comes with the time of
     * the call that set it.
     */
    fun markServiceConsentAccepted() {
        prefs.edit()
            .putBoolean(KEY_SERVICE_CONSENT_ACCEPTED, true)
            .putLong(KEY_SERVICE_CONSENT_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    companion object {
        /**
         * The key is built from the month count, so months=12 gives "onestore_product_12". Each
         * month count has its own slot, separate from the Play keys.
         */
        private fun oneStoreProductKey(months: Int): String = "onestore_product_$months"
        private fun playProductKey(months: Int): String = "play_product_$months"
        /**
         * Months other than 3, 6 and 12, including 1, 0 and negative values, all fall to the else
         * branch.
         */
        private fun defaultOneStoreProductId(months: Int): String = when (months) {
            3 -> "skyhue2"
            6 -> "skyhue3"
            12 -> "skyhue4"
            else -> "skyhue1"
        }

        /**
         * Uses the same month-to-id table as the OneStore default, so both stores resolve to the
         * same fallback id for a given month count.
         */
        private fun defaultPlayProductId(months: Int): String = when (months) {
            3 -> "skyhue2"
            6 -> "skyhue3"
            12 -> "skyhue4"
            else -> "skyhue1"
        }

        /**
         * These strings are the names stored on disk, so renaming one makes its getter stop seeing
         * the value saved under the old name.
         */
        private const val KEY_TEXT = "callback_text"
        private const val KEY_IMAGE = "image_uri"
        private const val KEY_DEPOSITOR_NAME = "depositor_name"
        private const val KEY_PAYMENT_ACCOUNT_TEXT = "payment_account_text"
        private const val KEY_SELECTED_PLAN_MONTHS = "selected_plan_months"
        private const val KEY_SEND_POLICY = "send_policy"
        private const val KEY_SEND_ON_MISSED_REJECTED = "send_on_missed_or_rejected"
        private const val KEY_SELECTED_SUB_ID = "selected_subscription_id"
        private const val KEY_SELECTED_SUB_LABEL = "selected_subscription_label"
        private const val KEY_BLOCK_MISMATCHED_CALL_SUB = "block_mismatched_call_subscription"
        private const val KEY_LICENSE_STATUS = "license_status"
        private const val KEY_LICENSE_EXPIRES_AT = "license_expires_at"
        private const val KEY_SHOW_PAYMENT_FORM = "show_payment_form"
        private const val KEY_REQUIRES_PAYMENT_FORM = "requires_payment_form"
        private const val KEY_PAYMENT_ENABLED = "payment_enabled"
        private const val KEY_PAYMENT_MESSAGE = "payment_message"
        private const val KEY_ONESTORE_IAP_ENABLED = "onestore_iap_enabled"
        private const val KEY_ONESTORE_PUBLIC_KEY = "onestore_public_key"
        private const val KEY_PLAY_BILLING_ENABLED = "play_billing_enabled"
        private const val KEY_LAST_EXPIRY_REMINDER_DATE = "last_expiry_reminder_date"
        private const val KEY_LAST_CALL_WAS_OFFHOOK = "last_call_was_offhook"
        private const val KEY_LAST_KNOWN_CALL_NUMBER = "last_known_call_number"
        private const val KEY_LAST_CALL_REACHED_OFFHOOK = "last_call_reached_offhook"
        private const val KEY_LAST_PROCESSED_CALL_DATE = "last_processed_call_date"
        private const val KEY_LAST_HANDLED_IDLE_EVENT_AT = "last_handled_idle_event_at"
        private const val KEY_LAST_SEND_STATUS_TEXT = "last_send_status_text"
        private const val KEY_LAST_SEND_STATUS_AT = "last_send_status_at"
        private const val KEY_SERVICE_CONSENT_ACCEPTED = "service_consent_accepted"
        private const val KEY_SERVICE_CONSENT_ACCEPTED_AT = "service_consent_accepted_at"
    }
}
