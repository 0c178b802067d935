/*
 * Wraps the licensing server's HTTP endpoints: a payment request carrying a depositor name, a
 * device license check, server-side checks of OneStore and Google Play purchase tokens, and the
 * payment options list. Each suspend method switches to Dispatchers.IO, builds a GET or form POST
 * against a URL from endpoint(), runs it synchronously on the shared OkHttpClient and maps the
 * JSON body onto a result object. Any Exception raised while building, sending or parsing comes
 * back as a result with ok false instead of being thrown. The methods share only the client and
 * base URL, so they can be called in any order.
 */
package com.example.callbacksms.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Every instance builds its own OkHttpClient, so these timeouts apply per instance; baseUrl may
 * end with any number of slashes because endpoint() trims them.
 */
class LicenseApi(
    private val baseUrl: String = ServerConfig.BASE_URL
) {

    /**
     * callTimeout caps the whole call at 15 seconds, covering connect, writing, waiting and
     * reading the body, while connect and read each have their own 10-second limit; a timeout
     * surfaces as an exception that the callers turn into a failed result.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Posts the device id, depositor name and plan length as a form. ok is true only when the HTTP
     * status is 2xx and the body has "ok": true, so a 200 with "ok": false or with no ok field
     * counts as failure. The fallback message is chosen by HTTP status and is used only when the
     * body has no message key; an empty message string is passed through as is.
     */
    suspend fun requestPayment(deviceId: String, depositorName: String, planMonths: Int): ApiResponse =
        withContext(Dispatchers.IO) {
            try {
                val form = FormBody.Builder()
                    .add("device_id", deviceId)
                    .add("depositor_name", depositorName)
                    .add("plan_months", planMonths.toString())
                    .build()

                val request = Request.Builder()
                    .url(endpoint("request_payment.php"))
                    .post(form)
                    .build()

                // execute() blocks, which is why the work runs under Dispatchers.IO; use closes
                // the response after the body is read. A blank body becomes "{}" so JSONObject
                // parses it and every field takes its default, whereas a non-JSON body throws and
                // lands in the catch.
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty().ifBlank { "{}" }
                    val json = JSONObject(body)
                    ApiResponse(
                        ok = response.isSuccessful && json.optBoolean("ok", false),
                        message = json.optString(
                            "message",
                            if (response.isSuccessful) "신청이 접수되었습니다." else "신청 실패"
                        )
                    )
                }
            } catch (e: Exception) {
                // Network failures, timeouts and malformed JSON all end here; the exception's
                // localized message is shown when it has one.
                ApiResponse(false, e.localizedMessage ?: "네트워크 오류")
            }
        }

    /**
     * Sends the device id as a URL-encoded query parameter on a GET. Optional numeric fields use
     * takeIf { it > 0 } because optInt gives 0 for a missing key, so a plan_months that is 0 or
     * absent becomes null.
     */
    suspend fun checkLicense(deviceId: String): LicenseResponse =
        withContext(Dispatchers.IO) {
            try {
                // toHttpUrl throws on a malformed base URL; that exception is caught below like a
                // network error.
                val url = endpoint("check_license.php")
                    .toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("device_id", deviceId)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty().ifBlank { "{}" }
                    val json = JSONObject(body)
                    // status defaults to "UNKNOWN" on a 2xx without a status field and to
                    // "NETWORK_ERROR" on any other HTTP code, so a server error reads like a
                    // failed connection unless the body names a status. String fields reject
                    // blanks, and the "null" check drops a value that arrived as that literal
                    // text. requiresPaymentForm falls back to show_payment_form, then to true: a
                    // body with only "show_payment_form": false gives false for both.
                    LicenseResponse(
                        ok = response.isSuccessful && json.optBoolean("ok", false),
                        status = json.optString("status", if (response.isSuccessful) "UNKNOWN" else "NETWORK_ERROR"),
                        paymentStatus = json.optString("payment_status").takeIf { it.isNotBlank() && it != "null" },
                        planMonths = json.optInt("plan_months").takeIf { it > 0 },
                        paymentAmount = json.optInt("payment_amount").takeIf { it > 0 },
                        expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
                        // Int.MIN_VALUE marks a missing or non-numeric value
                        daysUntilExpiry = json.optInt("days_until_expiry", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                        paymentEnabled = json.optBoolean("payment_enabled", true),
                        paymentMessage = json.optString("payment_message").takeIf { it.isNotBlank() },
                        requiresPaymentForm = json.optBoolean(
                            "requires_payment_form",
                            json.optBoolean("show_payment_form", true)
                        ),
                        showPaymentForm = json.optBoolean("show_payment_form", true),
                        message = json.optString("message").takeIf { it.isNotBlank() }
                    )
                }
            } catch (e: Exception) {
                // The failure result keeps payments enabled and the payment form shown, the same
                // defaults the parsed path uses for missing keys.
                LicenseResponse(
                    ok = false,
                    status = "NETWORK_ERROR",
                    paymentStatus = null,
                    planMonths = null,
                    paymentAmount = null,
                    expiresAt = null,
                    daysUntilExpiry = null,
                    paymentEnabled = true,
                    paymentMessage = null,
                    requiresPaymentForm = true,
                    showPaymentForm = true,
                    message = e.localizedMessage ?: "네트워크 오류"
                )
            }
        }

    /**
     * Same form, parsing and failure result as verifyPlayPurchase, sent to the OneStore
     * verification endpoint.
     */
    suspend fun verifyOneStorePurchase(
        deviceId: String,
        productId: String,
        purchaseToken: String
    ): LicenseResponse =
        withContext(Dispatchers.IO) {
            try {
                val form = FormBody.Builder()
                    .add("device_id", deviceId)
                    .add("product_id", productId)
                    .add("purchase_token", purchaseToken)
                    .build()

                val request = Request.Builder()
                    .url(endpoint("verify_onestore_purchase.php"))
                    .post(form)
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty().ifBlank { "{}" }
                    val json = JSONObject(body)
                    // Unlike checkLicense, message gets a status-based fallback when the key is
                    // missing, and takeIf turns an empty message from the server into null.
                    LicenseResponse(
                        ok = response.isSuccessful && json.optBoolean("ok", false),
                        status = json.optString("status", if (response.isSuccessful) "UNKNOWN" else "NETWORK_ERROR"),
                        paymentStatus = json.optString("payment_status").takeIf { it.isNotBlank() && it != "null" },
                        planMonths = json.optInt("plan_months").takeIf { it > 0 },
                        paymentAmount = json.optInt("payment_amount").takeIf { it > 0 },
                        expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
                        daysUntilExpiry = json.optInt("days_until_expiry", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                        paymentEnabled = json.optBoolean("payment_enabled", true),
                        paymentMessage = json.optString("payment_message").takeIf { it.isNotBlank() },
                        requiresPaymentForm = json.optBoolean(
                            "requires_payment_form",
                            json.optBoolean("show_payment_form", true)
                        ),
                        showPaymentForm = json.optBoolean("show_payment_form", true),
                        message = json.optString(
                            "message",
                            if (response.isSuccessful) "원스토어 결제가 확인되었습니다." else "원스토어 결제 검증 실패"
                        ).takeIf { it.isNotBlank() }
                    )
                }
            } catch (e: Exception) {
                LicenseResponse(
                    ok = false,
                    status = "NETWORK_ERROR",
                    paymentStatus = null,
                    planMonths = null,
                    paymentAmount = null,
                    expiresAt = null,
                    daysUntilExpiry = null,
                    paymentEnabled = true,
                    paymentMessage = null,
                    requiresPaymentForm = true,
                    showPaymentForm = true,
                    message = e.localizedMessage ?: "네트워크 오류"
                )
            }
        }

    /**
     * Posts the device id, product id and Google Play purchase token for server-side verification
     * and parses the reply the same way as the OneStore path.
     */
    suspend fun verifyPlayPurchase(
        deviceId: String,
        productId: String,
        purchaseToken: String
    ): LicenseResponse =
        withContext(Dispatchers.IO) {
            try {
                val form = FormBody.Builder()
                    .add("device_id", deviceId)
                    .add("product_id", productId)
                    .add("purchase_token", purchaseToken)
                    .build()

                val request = Request.Builder()
                    .url(endpoint("verify_play_purchase.php"))
                    .post(form)
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty().ifBlank { "{}" }
                    val json = JSONObject(body)
                    LicenseResponse(
                        ok = response.isSuccessful && json.optBoolean("ok", false),
                        status = json.optString("status", if (response.isSuccessful) "UNKNOWN" else "NETWORK_ERROR"),
                        paymentStatus = json.optString("payment_status").takeIf { it.isNotBlank() && it != "null" },
                        planMonths = json.optInt("plan_months").takeIf { it > 0 },
                        paymentAmount = json.optInt("payment_amount").takeIf { it > 0 },
                        expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
                        daysUntilExpiry = json.optInt("days_until_expiry", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                        paymentEnabled = json.optBoolean("payment_enabled", true),
                        paymentMessage = json.optString("payment_message").takeIf { it.isNotBlank() },
                        requiresPaymentForm = json.optBoolean(
                            "requires_payment_form",
                            json.optBoolean("show_payment_form", true)
                        ),
                        showPaymentForm = json.optBoolean("show_payment_form", true),
                        message = json.optString(
                            "message",
                            if (response.isSuccessful) "Google Play purchase was verified." else "Google Play purchase verification failed."
                        ).takeIf { it.isNotBlank() }
                    )
                }
            } catch (e: Exception) {
                LicenseResponse(
                    ok = false,
                    status = "NETWORK_ERROR",
                    paymentStatus = null,
                    planMonths = null,
                    paymentAmount = null,
                    expiresAt = null,
                    daysUntilExpiry = null,
                    paymentEnabled = true,
                    paymentMessage = null,
                    requiresPaymentForm = true,
                    showPaymentForm = true,
                    message = e.localizedMessage ?: "?\u317d\ub4c3?\ub6b0\uac95 ?\u317b\uca9f"
                )
            }
        }

    /**
     * Loads the payment screen data: account text, the plan list, and for each store an enabled
     * flag plus its product list. Store flags default to false, so a store stays off unless the
     * server turns it on, while paymentEnabled defaults to true.
     */
    suspend fun getPaymentInfo(): PaymentInfoResponse =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(endpoint("payment_info.php"))
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty().ifBlank { "{}" }
                    val json = JSONObject(body)

                    // The three lists come from separate keys through parsePlans, and each is
                    // empty when its key is missing or not an array.
                    PaymentInfoResponse(
                        ok = response.isSuccessful && json.optBoolean("ok", false),
                        paymentEnabled = json.optBoolean("payment_enabled", true),
                        paymentMessage = json.optString("payment_message").takeIf { it.isNotBlank() },
                        paymentAccountText = json.optString(
                            "payment_account_text",
                            "계좌정보를 불러오지 못했습니다."
                        ),
                        plans = parsePlans(json, "plans"),
                        oneStoreIapEnabled = json.optBoolean("onestore_iap_enabled", false),
                        oneStorePublicKey = json.optString("onestore_public_key").takeIf { it.isNotBlank() },
                        oneStoreProducts = parsePlans(json, "onestore_products"),
                        playBillingEnabled = json.optBoolean("play_billing_enabled", false),
                        playProducts = parsePlans(json, "play_products"),
                        message = json.optString("message").takeIf { it.isNotBlank() }
                    )
                }
            } catch (e: Exception) {
                PaymentInfoResponse(
                    ok = false,
                    paymentEnabled = true,
                    paymentMessage = null,
                    paymentAccountText = "계좌정보를 불러오지 못했습니다.",
                    plans = emptyList(),
                    oneStoreIapEnabled = false,
                    oneStorePublicKey = null,
                    oneStoreProducts = emptyList(),
                    playBillingEnabled = false,
                    playProducts = emptyList(),
                    message = e.localizedMessage ?: "네트워크 오류"
                )
            }
        }

    /**
     * Builds plan options from a JSON array, skipping any entry that is not an object or whose
     * months is missing, zero or negative; amount defaults to 0. For {"months":3,"amount":9900}
     * with no label, the label becomes "3개월 9900원", and a blank product_id becomes null.
     */
    private fun parsePlans(json: JSONObject, key: String): List<PlanOption> {
        val array = json.optJSONArray(key) ?: return emptyList()
        val result = mutableListOf<PlanOption>()

        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val months = obj.optInt("months")
            if (months <= 0) continue

            val amount = obj.optInt("amount")
            result.add(
                PlanOption(
                    months = months,
                    amount = amount,
                    label = obj.optString("label", "${months}개월 ${amount}원"),
                    productId = obj.optString("product_id").takeIf { it.isNotBlank() }
                )
            )
        }

        return result
    }

    /**
     * trimEnd removes every trailing slash, so a base of "x/api//" or "x/api" both give
     * "x/api/check_license.php" for that file name.
     */
    private fun endpoint(fileName: String): String {
        val root = baseUrl.trimEnd('/')
        return "$root/$fileName"
    }
}
