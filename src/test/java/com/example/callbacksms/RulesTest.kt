/*
 * Checks the rules that decide whether a callback goes out, testing each component directly rather
 * than through the screen. callEnded primes AppPrefs as the call-state receiver would, runs
 * CallbackSendCoordinator once and returns the status line it recorded. This lets the coordinator
 * test flip one setting at a time and read which check refused. The other tests cover matching the
 * call's line to the sending SIM, the call-log lookup, LicenseApi against a MockWebServer, and
 * SmsSender and MmsSender on permission, long texts and older platform versions.
 */
package com.example.callbacksms

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.Settings
import android.telephony.SubscriptionManager
import com.example.callbacksms.call.CallLogReader
import com.example.callbacksms.call.RecentCall
import com.example.callbacksms.net.LicenseApi
import com.example.callbacksms.prefs.AppPrefs
import com.example.callbacksms.sms.CallSubscriptionMatcher
import com.example.callbacksms.sms.CallbackSendCoordinator
import com.example.callbacksms.sms.MmsSender
import com.example.callbacksms.sms.SmsManagerProvider
import com.example.callbacksms.sms.SmsSender
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)

    /** Runs the coordinator for a call from the given number as the receiver does. */
    private fun callEnded(answered: Boolean = true): String {
        // Resetting the last idle time to 0 keeps the duplicate-event window from dropping this
        // run; the last processed call date is not reset here.
        prefs.lastKnownCallNumber = "01012345678"
        prefs.lastCallReachedOffhook = answered
        prefs.lastHandledIdleEventAtMillis = 0
        runBlocking { CallbackSendCoordinator(app).handleCallEnded("test") }
        return prefs.lastSendStatusText
    }

    @Test
    fun coordinatorObeysTheSettingsBeforeTheLicenceCheck() {
        prefs.markServiceConsentAccepted()
        // With the missed-call option off, an unanswered call stops at that option, and the call
        // is still marked as processed.
        assertEquals("발송 안 됨: 부재중 통화 발송 옵션이 꺼져 있습니다.", callEnded(answered = false))
        assertTrue(prefs.lastProcessedCallDateMillis > 0)

        // Cleared so the next calls are not taken as already processed.
        prefs.lastProcessedCallDateMillis = 0
        assertEquals("발송 안 됨: 콜백 문자 내용이 비어 있습니다.", callEnded())
        prefs.callbackText = "통화 감사합니다"
        prefs.sendPolicy = SendPolicy.BLOCKED
        assertEquals("발송 안 됨: 발송 정책이 '앞으로 발송 금지'입니다.", callEnded())

        prefs.sendPolicy = SendPolicy.ONCE_PER_DAY
        // The permission to read the call's line is not granted, so this is the first refusal once
        // the settings allow sending.
        assertEquals("발송 안 됨: 통화 회선 확인 권한이 없어 발송을 차단했습니다.", callEnded())

        // A second idle event within 4 s is dropped without a new status line.
        prefs.recordSendStatus("이전 상태")
        // This run skips callEnded, so the last idle time from the previous run is still fresh.
        runBlocking { CallbackSendCoordinator(app).handleCallEnded("again") }
        assertEquals("이전 상태", prefs.lastSendStatusText)

        // A processed date later than any call makes every call count as done.
        prefs.lastProcessedCallDateMillis = Long.MAX_VALUE
        assertEquals("발송 안 됨: 이미 처리한 통화입니다.", callEnded())
    }

    @Test
    fun callLineMustMatchTheSendingLineOnDualSimPhones() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Builds a call whose only varying field is its phone account id, checked against the
        // chosen subscription id, where -1 means none chosen.
        fun check(accountId: String?, selectedId: Int) = CallSubscriptionMatcher.check(
            app, RecentCall("01012345678", 1, 1, CallLog.Calls.INCOMING_TYPE, accountId, null), selectedId, ""
        )
        // With no active subscriptions listed, a call with no account id and no chosen SIM may be
        // sent.
        assertTrue(check(null, -1).canSend)

        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(0).setIccId("89820012345678").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setIccId("89820087654321").buildSubscriptionInfo()
            )
        )
        // With two SIMs and no SIM chosen, the sending line is unknown and the send is blocked.
        assertEquals("발송 회선을 확정할 수 없어 듀얼심/eSIM 발송을 차단했습니다.", check("SUB_2", -1).message)
        // A blank account id cannot be matched, even when a SIM is chosen.
        assertEquals("통화가 들어온 회선 정보를 찾지 못해 발송을 차단했습니다.", check(" ", 7).message)
        // SUB_2 names the second slot, which holds subscription 7. An ICC id also matches, with a
        // trailing F ignored.
        assertTrue(check("SUB_2", 7).canSend)
        assertTrue(check("89820087654321F", 7).canSend)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(4)
        // With the default SMS line set to 4, a call on the second slot no longer matches, and the
        // message names both lines.
        assertEquals("통화 회선(SUB_2)과 발송 회선(SIM 구독 4)이 달라 발송을 차단했습니다.", check("SUB_2", -1).message)

        // The other line's id 1 equals the selected SIM's slot number, so a call on it is no match.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(1).buildSubscriptionInfo()
            )
        )
        assertFalse(check("1", 2).canSend)
        // Account id 2 equals the selected subscription id itself, so it matches.
        assertTrue(check("2", 2).canSend)
    }

    @Test
    fun callLookupFallsBackToTheKnownNumberAndDropsHiddenCallers() {
        // No call-log rows exist, so the result is built from the known number stripped to digits.
        // It is typed incoming when answered and missed otherwise.
        val answered = CallLogReader.latestCompletedCall(app, " 010-1234-5678 ", true)!!
        assertEquals("01012345678" to CallLog.Calls.INCOMING_TYPE, answered.number to answered.type)
        assertEquals(CallLog.Calls.MISSED_TYPE, CallLogReader.latestCompletedCall(app, "01012345678", false)!!.type)
        // A hidden caller such as Restricted and a missing number both give no call.
        assertNull(CallLogReader.latestCompletedCall(app, "Restricted", true))
        assertNull(CallLogReader.latestCompletedCall(app, null, true))
    }

    @Test
    fun licenceApiNeedsBothASuccessStatusAndTheOkFlagAndFoldsFailures() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500).setBody("""{"ok":true,"status":"APPROVED"}"""))
            // Only the 3-month plan survives; the 0-month plan and the non-object entry are
            // dropped.
            server.enqueue(MockResponse().setBody("""{"ok":true,"plans":[{"months":0,"amount":1},{"months":3,"amount":27000},"x"]}"""))
            val api = LicenseApi(server.url("/base/").toString())
            val refused = api.checkLicense("device 1")
            assertFalse(refused.ok || refused.isApproved)
            // The device id is URL-encoded in the query, with the space becoming %20.
            assertEquals("/base/check_license.php?device_id=device%201", server.takeRequest().path)
            assertEquals(listOf("3개월 27000원"), api.getPaymentInfo().plans.map { it.label })
            // After shutdown, calls cannot connect. The licence check reports NETWORK_ERROR and
            // shows the payment form, and a payment request returns not ok.
            server.shutdown()
            val offline = api.checkLicense("device-1")
            assertEquals("NETWORK_ERROR" to true, offline.status to offline.showPaymentForm)
            assertFalse(api.requestPayment("device-1", "홍길동", 3).ok)
        }
    }

    @Test
    fun smsSenderNeedsPermissionAndSplitsLongTexts() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Without SEND_SMS, the send is refused with a permission message.
        assertEquals("SMS 발송 권한이 허용되지 않았습니다.", SmsSender.sendText(app, "01012345678", "안녕", -1, "").message)

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // 200 characters exceed one SMS, so the text goes out multipart.
        assertTrue(SmsSender.sendText(app, "01012345678", "가".repeat(200), -1, "SIM 1").success)
        val sent = shadowOf(SmsManagerProvider.get(app, -1)).lastSentMultipartTextMessageParams
        // Each part gets its own sent-intent, and the last one carries part_count equal to the
        // number of parts.
        assertEquals(sent.parts.size, sent.sentIntents.size)
        assertTrue(sent.parts.size > 1)
        val lastPart = shadowOf(sent.sentIntents.last()).savedIntent
        assertEquals(sent.parts.size, lastPart.getIntExtra("part_count", 0))

        // Before Android 13 a phone with SMS declares only the telephony feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // With SDK_INT lowered to 12L, the senders must accept FEATURE_TELEPHONY alone.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            assertTrue(SmsSender.sendText(app, "01012345678", "안녕", -1, "").success)
            // The MMS send gets past the feature check and fails only on the empty image URI.
            assertEquals("첨부 이미지를 읽을 수 없습니다.", MmsSender.sendTextWithImage(app, "01012345678", "안녕", Uri.EMPTY, -1, "").message)
        } finally {
            // Restored in finally, so a failed assertion does not leave the lowered version in
            // place.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }
}
