// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap), which no registry here serves. It holds only
// the members that OneStoreBillingManager calls and answers unpaid: it connects, finds no purchases,
// and a purchase flow ends without a purchase. Only a test's own call (handPurchaseForTest) gives it
// a purchase.
package com.gaa.sdk.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class IapResult(val responseCode: Int, val message: String)

class PurchaseData(val productId: String, val purchaseToken: String?, val purchaseState: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(iapResult: IapResult, purchases: MutableList<PurchaseData>?)
}

interface PurchaseClientStateListener {
    fun onSetupFinished(iapResult: IapResult)
    fun onServiceDisconnected()
}

fun interface PurchasesListener {
    fun onPurchasesResponse(iapResult: IapResult, purchases: MutableList<PurchaseData>?)
}

fun interface IapResultListener {
    fun onResponse(iapResult: IapResult)
}

class PurchaseFlowParams private constructor(val productId: String) {
    class Builder {
        private var productId = ""
        fun setProductId(value: String) = apply { productId = value }
        fun setProductType(value: String) = this
        fun setProductName(value: String) = this
        fun setDeveloperPayload(value: String) = this
        fun setQuantity(value: Int) = this
        fun build() = PurchaseFlowParams(productId)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class PurchaseClient private constructor(private val listener: PurchasesUpdatedListener?) {
    /** Replies come later through the main thread's queue, as a store service's would. */
    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(stateListener: PurchaseClientStateListener) {
        main.post {
            isReady = true
            stateListener.onSetupFinished(IapResult(OK, "연결됨"))
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(productType: String, purchasesListener: PurchasesListener) {
        main.post { purchasesListener.onPurchasesResponse(IapResult(OK, ""), testPurchases.toMutableList()) }
    }

    fun launchPurchaseFlow(activity: Activity, params: PurchaseFlowParams): IapResult {
        if (!isReady) return IapResult(SERVICE_UNAVAILABLE, "원스토어 서비스에 연결되지 않았습니다.")
        main.post {
            val bought = testPurchases.filter { it.productId == params.productId }
            if (bought.isEmpty()) {
                listener?.onPurchasesUpdated(IapResult(SERVICE_UNAVAILABLE, "원스토어 결제를 사용할 수 없습니다."), null)
            } else {
                listener?.onPurchasesUpdated(IapResult(OK, ""), bought.toMutableList())
            }
        }
        return IapResult(OK, "")
    }

    fun launchLoginFlowAsync(activity: Activity, resultListener: IapResultListener) {
        main.post { resultListener.onResponse(IapResult(SERVICE_UNAVAILABLE, "원스토어 로그인을 사용할 수 없습니다.")) }
    }

    fun launchUpdateOrInstallFlow(activity: Activity, resultListener: IapResultListener) {
        main.post { resultListener.onResponse(IapResult(SERVICE_UNAVAILABLE, "원스토어 서비스를 설치할 수 없습니다.")) }
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(value: PurchasesUpdatedListener) = apply { listener = value }
        fun setBase64PublicKey(value: String) = this
        fun build() = PurchaseClient(listener)
    }

    companion object {
        private const val OK = 0
        private const val SERVICE_UNAVAILABLE = 2
        private val testPurchases = mutableListOf<PurchaseData>()

        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: the store then reports this purchase as owned. */
        fun handPurchaseForTest(purchase: PurchaseData?) {
            testPurchases.clear()
            purchase?.let { testPurchases.add(it) }
        }
    }
}
