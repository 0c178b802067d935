/*
 * Wraps a Google Play BillingClient for one-time in-app products: it connects, looks up a product,
 * launches the purchase flow and hands finished purchases to onPurchaseToken, with status and
 * error text sent to onMessage. A purchase requested before the client is ready is parked in
 * pendingPurchase, a connection is started, and onBillingSetupFinished replays it after querying
 * existing purchases. Purchases from the flow and from queryPurchases both pass through
 * handlePurchases, so both paths apply the same filter.
 */
package com.example.callbacksms.play

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.security.MessageDigest

class PlayBillingManager(
    private val activity: Activity,
    private val onPurchaseToken: (Purchase) -> Unit,
    private val onMessage: (String) -> Unit
) : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * The two flags keep connect from starting a second connection while one is in progress; both
     * reset on disconnect or endConnection.
     */
    private var connected = false
    private var connecting = false
    /**
     * Holds only the latest request, so a second launch before setup finishes replaces the first.
     */
    private var pendingPurchase: PendingPurchase? = null

    /**
     * Pending purchases are enabled for one-time products, so PENDING purchases can arrive;
     * handlePurchases drops them until they reach PURCHASED.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    fun connect() {
        if (connected || connecting) return
        connecting = true
        billingClient.startConnection(this)
    }

    fun endConnection() {
        runCatching { billingClient.endConnection() }
        connected = false
        connecting = false
    }

    fun launchPurchase(productId: String, productName: String, developerPayload: String) {
        // Checks isReady as well as the flag, since the client can drop the connection while
        // connected is still true.
        if (!connected || !billingClient.isReady) {
            pendingPurchase = PendingPurchase(productId, productName, developerPayload)
            connect()
            onMessage("Google Play Billing service is connecting.")
            return
        }
        queryProductAndLaunch(productId, developerPayload)
    }

    fun queryPurchases() {
        // Nothing is queued here, because a successful setup calls queryPurchases anyway.
        if (!connected || !billingClient.isReady) {
            connect()
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingResponseCode.OK) {
                handlePurchases(purchases)
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        // Only OK counts as connected; on failure pendingPurchase is kept and replayed on the next
        // successful setup.
        connected = billingResult.responseCode == BillingResponseCode.OK
        if (!connected) {
            onMessage("Google Play Billing error(${billingResult.responseCode}): ${billingResult.debugMessage}")
            return
        }

        queryPurchases()
        pendingPurchase?.let { pending ->
            pendingPurchase = null
            launchPurchase(pending.productId, pending.productName, pending.developerPayload)
        }
    }

    override fun onBillingServiceDisconnected() {
        connected = false
        connecting = false
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> handlePurchases(purchases.orEmpty())
            BillingResponseCode.USER_CANCELED -> onMessage("Google Play purchase was canceled.")
            // The product is already owned, so owned purchases are queried again and the existing
            // one reaches onPurchaseToken through handlePurchases.
            BillingResponseCode.ITEM_ALREADY_OWNED -> queryPurchases()
            else -> onMessage("Google Play Billing error(${billingResult.responseCode}): ${billingResult.debugMessage}")
        }
    }

    private fun queryProductAndLaunch(productId: String, developerPayload: String) {
        val productParams = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(productParams))
            .build()
        billingClient.queryProductDetailsAsync(params) { result, productDetailsResult ->
            if (result.responseCode != BillingResponseCode.OK) {
                onMessage("Google Play product query failed(${result.responseCode}): ${result.debugMessage}")
                return@queryProductDetailsAsync
            }
            // Exactly one product was requested, so the first entry is that product.
            val productDetails = productDetailsResult.productDetailsList.firstOrNull()
            if (productDetails == null) {
                onMessage("Google Play product was not found: $productId")
                return@queryProductDetailsAsync
            }
            launchWithProductDetails(productDetails, developerPayload)
        }
    }

    private fun launchWithProductDetails(productDetails: ProductDetails, developerPayload: String) {
        // The details callback may run off the main thread, and the billing flow is started from
        // the UI thread here.
        activity.runOnUiThread {
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
            // Uses the first one-time offer; a missing list or offer gives an empty token, and
            // then no offer token is set.
            val offerToken = productDetails.oneTimePurchaseOfferDetailsList
                ?.firstOrNull()
                ?.offerToken
                .orEmpty()
            if (offerToken.isNotBlank()) {
                productDetailsParams.setOfferToken(offerToken)
            }

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams.build()))
                .setObfuscatedAccountId(sha256(developerPayload).take(64))
                .build()
            val result = billingClient.launchBillingFlow(activity, billingFlowParams)
            if (result.responseCode != BillingResponseCode.OK) {
                onMessage("Google Play purchase launch failed(${result.responseCode}): ${result.debugMessage}")
            }
        }
    }

    private fun handlePurchases(purchases: List<Purchase>) {
        // Only PURCHASED purchases with a non-blank token and at least one product are forwarded,
        // one callback per purchase.
        purchases
            .filter { it.purchaseState == PurchaseState.PURCHASED }
            .filter { purchase -> purchase.purchaseToken.isNotBlank() && purchase.products.isNotEmpty() }
            .forEach { purchase -> onPurchaseToken(purchase) }
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, for example 10 becomes "0a" and -1 becomes
        // "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Snapshot of a launchPurchase call made before the client was ready, replayed with the same
     * arguments.
     */
    private data class PendingPurchase(
        val productId: String,
        val productName: String,
        val developerPayload: String
    )
}
