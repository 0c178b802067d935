package com.example.callbacksms

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A MockWebServer that answers LicenseApi by endpoint and that the app reaches through the
 * callbacksms.server setting. It never answers an approved licence or a verified purchase.
 */
class TestServer(private val answers: Map<String, String>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val endpoint = request.requestUrl!!.pathSegments.last()
                return MockResponse().setBody(answers[endpoint] ?: """{"ok":false,"message":"unknown"}""")
            }
        }
        start()
    }

    init {
        System.setProperty("callbacksms.server", server.url("/").toString())
    }

    fun form(endpoint: String): String? = requests.lastOrNull { it.path!!.contains(endpoint) }?.body?.readUtf8()

    override fun close() {
        System.clearProperty("callbacksms.server")
        server.shutdown()
    }

    companion object {
        const val REFUSED = """{"ok":true,"status":"UNLICENSED","payment_status":null,"days_until_expiry":3,
            "payment_enabled":true,"payment_message":"입금 확인 후 등록됩니다.","show_payment_form":true,
            "message":"등록된 라이선스가 없습니다."}"""
        const val PAYMENT_INFO = """{"ok":true,"payment_account_text":"예시은행 000-0000","plans":[
            {"months":1,"amount":9900,"label":"1개월 9,900원"},{"months":3,"amount":27000,"label":"3개월 27,000원"}],
            "onestore_iap_enabled":true,"onestore_public_key":"KEY","onestore_products":[{"months":3,"amount":27000,"product_id":"os3"}],
            "play_billing_enabled":true,"play_products":[{"months":3,"amount":27000,"product_id":"play3"}]}"""

        /** Runs the main looper until check holds, while the app's IO work answers. */
        fun waitFor(seconds: Int = 10, check: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (check()) return
                Thread.sleep(20)
            }
            throw AssertionError("condition not met in $seconds s")
        }
    }
}
