/*
 * Wraps a PurchaseClient from com.gaa.sdk.iap so callers can connect, launch a single in-app
 * purchase and receive purchase tokens. connect builds the client with this object as both the
 * purchase-update listener and the state listener. onSetupFinished then marks the connection
 * ready, queries unhandled purchases and replays any purchase requested before the client was
 * ready. Results with a nonzero code go through handleImmediateResult, which may start a login or
 * update flow. All user-facing text is sent through onMessage.
 */
package com.example.callbacksms.onestore

import android.app.Activity
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener

/**
 * 원스토어 IAP 클라이언트 고수준 래퍼.
 *
 * - 공개 키가 비어 있으면 서명 검증용 키를 설정하지 않음.
 */
class OneStoreBillingManager(
    private val activity: Activity,
    private val publicKeyProvider: () -> String,
    private val onPurchaseToken: (PurchaseData) -> Unit,
    private val onMessage: (String) -> Unit,
) : PurchasesUpdatedListener, PurchaseClientStateListener {

    /**
     * Holds the built client, which stays set after a setup failure so later error handling can
     * still use it.
     */
    private var purchaseClient: PurchaseClient? = null
    /**
     * Only onSetupFinished sets this to true, and only when the setup result code is 0.
     */
    private var connected = false
    private var connecting = false

    /** 사용자가 결제 버튼을 눌렀지만 클라이언트가 준비되지 않아 대기 중인 구매 요청. */
    private var pendingPurchase: PendingPurchase? = null

    fun connect() {
        // Stops a second startConnection while one is already running or done.
        if (connected || connecting) return
        connecting = true
        val builder = PurchaseClient.newBuilder(activity).setListener(this)
        // The key is trimmed first, so a key made only of whitespace is treated as absent and no
        // key is set.
        publicKeyProvider().trim().let { key ->
            if (key.isNotBlank()) builder.setBase64PublicKey(key)
        }
        val client = builder.build()
        client.startConnection(this)
        purchaseClient = client
    }

    fun endConnection() {
        // Any exception from endConnection is swallowed so the local flags below are always reset.
        runCatching { purchaseClient?.endConnection() }
        purchaseClient = null
        connected = false
        connecting = false
    }

    /**
     * 구매 플로우 시작. 원스토어 서비스가 미연결이면 연결 후 자동 재시도.
     */
    fun launchPurchase(productId: String, productName: String, developerPayload: String) {
        val client = purchaseClient
        if (client == null || !connected || !client.isReady) {
            // Only the latest request is kept; an earlier pending purchase is overwritten.
            pendingPurchase = PendingPurchase(productId, productName, developerPayload)
            connect()
            onMessage("원스토어 결제 서비스를 연결하는 중입니다.")
            return
        }
        // The payload is cut to its first 200 characters, so a 250-character payload sends only
        // the first 200.
        val params = PurchaseFlowParams.newBuilder()
            .setProductId(productId)
            .setProductType("inapp")
            .setProductName(productName)
            .setDeveloperPayload(developerPayload.take(200))
            .setQuantity(1)
            .build()
        // This handles only the code returned at launch; the final outcome arrives later in
        // onPurchasesUpdated.
        handleImmediateResult(client.launchPurchaseFlow(activity, params), client)
    }

    /** 미처리 구매를 조회해 구매 토큰 콜백에 전달. */
    fun queryPurchases() {
        val client = purchaseClient
        if (client == null || !connected || !client.isReady) {
            // The query is not remembered here, but a successful setup always calls queryPurchases
            // again.
            connect(); return
        }
        // A nonzero result code drops the query silently.
        client.queryPurchasesAsync("inapp") { result, purchases ->
            if (result.responseCode == 0) {
                handlePurchases(purchases.orEmpty())
            }
        }
    }

    // ────────────── 콜백 ──────────────

    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        connected = iapResult.responseCode == 0
        val client = purchaseClient
        if (connected && client != null) {
            queryPurchases()
            // Pending is cleared before relaunching, so a relaunch that fails again does not loop
            // through here.
            pendingPurchase?.let { pending ->
                pendingPurchase = null
                launchPurchase(pending.productId, pending.productName, pending.developerPayload)
            }
        } else {
            // On failure the pending purchase stays stored, so a later successful login can replay
            // it.
            handleImmediateResult(iapResult, client)
        }
    }

    override fun onServiceDisconnected() {
        connected = false
        connecting = false
        // 자동 재연결하지 않음. 다음 launchPurchase 호출 시 재시도.
    }

    override fun onPurchasesUpdated(
        iapResult: IapResult,
        purchases: MutableList<PurchaseData>?,
    ) {
        when (iapResult.responseCode) {
            0 -> handlePurchases(purchases.orEmpty())
            // Code 7 re-reads purchases instead of using the list passed in.
            7 -> queryPurchases()
            1 -> onMessage("원스토어 결제가 취소되었습니다.")
            else -> handleImmediateResult(iapResult, purchaseClient)
        }
    }

    private fun handlePurchases(purchases: List<PurchaseData>) {
        // Only entries with purchaseState 0 and a nonblank token reach onPurchaseToken.
        val active = purchases.filter { it.purchaseState == 0 }
        active.filter { it.purchaseToken.orEmpty().isNotBlank() }.forEach(onPurchaseToken)
        // 이 매니저는 토큰 전달까지만 담당.
    }

    private fun handleImmediateResult(result: IapResult, client: PurchaseClient?) {
        when (result.responseCode) {
            0 -> Unit
            10 -> {
                // After a successful login, the stored pending purchase is launched again; without
                // a client, only a message is shown.
                client?.launchLoginFlowAsync(activity) { loginResult ->
                    if (loginResult.responseCode == 0) {
                        pendingPurchase?.let { pending ->
                            pendingPurchase = null
                            launchPurchase(pending.productId, pending.productName, pending.developerPayload)
                        }
                    } else {
                        onMessage("원스토어 로그인 실패: ${loginResult.message}")
                    }
                } ?: onMessage("원스토어 로그인이 필요합니다.")
            }
            11 -> {
                // The update flow never retries the purchase; it only reports a message, so the
                // user must start the purchase again.
                client?.launchUpdateOrInstallFlow(activity) { updateResult ->
                    onMessage(
                        if (updateResult.responseCode == 0) {
                            "원스토어 서비스 업데이트 후 다시 결제해 주세요."
                        } else {
                            "원스토어 서비스 업데이트가 필요합니다: ${updateResult.message}"
                        },
                    )
                } ?: onMessage("원스토어 서비스 업데이트가 필요합니다.")
            }
            else -> onMessage("원스토어 결제 오류(${result.responseCode}): ${result.message}")
        }
    }

    /**
     * Stores the arguments of launchPurchase so it can be called again after connecting or logging
     * in.
     */
    private data class PendingPurchase(
        val productId: String,
        val productName: String,
        val developerPayload: String,
    )
}
