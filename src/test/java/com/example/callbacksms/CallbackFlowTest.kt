/*
 * Drives the callback flow under Robolectric, and each test reads back what AppPrefs recorded.
 * Phone-state broadcasts walk a call from ringing through off-hook to idle. setUp gives every test
 * the same device id, a default SMS subscription of 1 and the messaging feature, and the request
 * paths and status lines checked below depend on these. The SMS and MMS tests call the senders
 * directly, take the pending sent-intent that the shadowed SmsManager captured, and replay it with
 * chosen result codes to check the receipt text. PduReader parses the captured MMS payload so its
 * headers and parts can be compared with what was sent.
 */
package com.example.callbacksms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.example.callbacksms.media.ImageAttachmentStore
import com.example.callbacksms.prefs.AppPrefs
import com.example.callbacksms.sms.MmsSender
import com.example.callbacksms.sms.SmsManagerProvider
import com.example.callbacksms.sms.SmsSender
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class CallbackFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)

    @Before
    fun setUp() {
        // The licence request sends this id, which is why the refusal test expects
        // device_id=device-1 in the path.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // A phone with one SIM, the default SMS line.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        // The SMS and MMS tests rely on this feature being declared.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    }

    /**
     * Broadcasts a phone-state change as the platform does, with a number only when one is given,
     * then idles the main looper so the registered receiver runs before the caller asserts.
     */
    private fun phoneState(state: String, number: String? = null) {
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks one answered call through ringing, off-hook and idle. After the first two steps it
     * checks that the receiver stored the number and both off-hook flags. The idle step is the one
     * that starts the callback handling.
     */
    private fun endCall() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "010-1234-5678")
        assertEquals("010-1234-5678", prefs.lastKnownCallNumber)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertTrue(prefs.lastCallWasOffhook && prefs.lastCallReachedOffhook)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    }

    @Test
    fun endedCallWithoutConsentRecordsTheConsentLine() {
        endCall()
        // The status line is polled rather than read at once, because the handling started by the
        // idle broadcast may finish after the looper is idle. Without consent, the handling stops
        // at the consent line.
        TestServer.waitFor { prefs.lastSendStatusText == "발송 안 됨: 서비스 이용 및 자동 발송 동의가 필요합니다." }
        // The idle step clears the off-hook flag that was set two steps earlier.
        assertFalse(prefs.lastCallWasOffhook)
    }

    @Test
    fun endedCallStopsAtTheLicenceRefusal() {
        // Permissions, consent and callback text are set so the flow passes the earlier checks and
        // reaches the licence check.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        prefs.markServiceConsentAccepted()
        prefs.callbackText = "통화 감사합니다"
        TestServer(mapOf("check_license.php" to TestServer.REFUSED)).use { server ->
            endCall()
            TestServer.waitFor { prefs.lastSendStatusText.startsWith("발송 안 됨: 라이선스") }
            assertEquals("발송 안 됨: 라이선스 상태가 UNLICENSED입니다. 등록된 라이선스가 없습니다.", prefs.lastSendStatusText)
            // single() also proves that the licence check was the only request the server
            // received.
            assertEquals("/check_license.php?device_id=device-1", server.requests.single().path)
            assertEquals("UNLICENSED", prefs.licenseStatus)
        }
    }

    /** Delivers a sent-intent as the platform does, with its result code. */
    private fun deliver(intent: Intent, resultCode: Int) {
        // The result code goes in as the ordered broadcast's initial code, which is what a
        // receiver reads back through getResultCode.
        app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun smsRequestReachesSmsManagerAndItsReceiptsAreRecorded() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // -1 and an empty label leave the line unchosen, so the receipt text below names the
        // default subscription 1 from setUp.
        val result = SmsSender.sendText(app, "01012345678", "통화 감사합니다", -1, "")
        assertTrue(result.message, result.success)
        val sent = shadowOf(SmsManagerProvider.get(app, -1)).lastSentTextMessageParams
        assertEquals("01012345678", sent.destinationAddress)
        // savedIntent is the intent inside the PendingIntent that the sender handed to SmsManager,
        // so replaying it reaches the app's own receipt receiver.
        val receipt = shadowOf(sent.sentIntent).savedIntent

        deliver(receipt, Activity.RESULT_OK)
        assertEquals("SMS: 01012345678 / SIM 구독 1 발송 완료", prefs.lastSendStatusText)
        // The same receipt is replayed with a failure code. Each delivery overwrites the status
        // line, here with code 4 shown beside its description.
        deliver(receipt, SmsManager.RESULT_ERROR_NO_SERVICE)
        assertEquals("SMS: 01012345678 / SIM 구독 1 발송 실패: 통신 서비스 없음 (코드 4)", prefs.lastSendStatusText)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mmsRequestHandsAComposedPduToSmsManagerAndItsReceiptsAreRecorded() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val picked = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The attachment is stored first and then read back, so the later comparison checks the
        // exact bytes the sender packed.
        val image = ImageAttachmentStore.saveForMms(app, Uri.fromFile(picked))
        val jpeg = ImageAttachmentStore.readMmsBytes(app, image)!!
        // The label SIM 1 is passed explicitly, and it is what appears in both MMS status lines.
        val result = MmsSender.sendTextWithImage(app, "01012345678", "통화 감사합니다", image, -1, "SIM 1")
        assertTrue(result.message, result.success)

        val sent = shadowOf(SmsManagerProvider.get(app, -1)).lastSentMultimediaMessageParams
        // The PDU is read back through the content URI that was handed to SmsManager.
        val pdu = app.contentResolver.openInputStream(sent.contentUri)!!.use { it.readBytes() }
        val parsed = PduReader(pdu)
        // Header 0x8C must hold the single short-integer byte 0x80, and header 0x97 must hold the
        // recipient followed by /TYPE=PLMN.
        assertEquals(0x80, parsed.headers[0x8C]!![0].toInt() and 0xFF)
        assertEquals("01012345678/TYPE=PLMN", String(parsed.headers[0x97]!!).trimEnd('\u0000'))
        // Parts must come in this order: the SMIL layout, then the text as UTF-8, then the JPEG
        // bytes unchanged.
        assertEquals(listOf("application/smil", "text/plain", "image/jpeg"), parsed.parts.map { it.first })
        assertArrayEquals("통화 감사합니다".toByteArray(), parsed.parts[1].second)
        assertArrayEquals(jpeg, parsed.parts[2].second)

        val receipt = shadowOf(sent.sentIntent).savedIntent
        deliver(receipt, Activity.RESULT_OK)
        assertEquals("MMS: 01012345678 / SIM 1 발송 완료", prefs.lastSendStatusText)
        // Intent(receipt) copies the receipt, so the HTTP status extra is added without touching
        // the original. Both code 4 and HTTP 500 must appear in the failure line.
        deliver(Intent(receipt).putExtra("android.telephony.extra.MMS_HTTP_STATUS", 500), 4)
        assertEquals("MMS: 01012345678 / SIM 1 발송 실패: MMS HTTP 전송 실패 (코드 4, HTTP 500)", prefs.lastSendStatusText)
    }

    /** Reads the header values and the parts' content types and data of an M-Send.req. */
    private class PduReader(pdu: ByteArray) {
        /**
         * Header values keyed by field byte; a repeated field keeps only its last value.
         */
        val headers = mutableMapOf<Int, ByteArray>()
        val parts = mutableListOf<Pair<String, ByteArray>>()
        private val input = ByteArrayInputStream(pdu)

        init {
            // Headers are read as field-value pairs until field 0x84, after which the multipart
            // body is parsed.
            while (true) {
                val field = input.read()
                headers[field] = value()
                if (field == 0x84) break
            }
            // The body is a part count, then for each part its header length and data length as
            // uintvars, followed by the header bytes and the data bytes.
            repeat(uintvar()) {
                val headerLength = uintvar()
                val data = ByteArray(uintvar())
                val partHeaders = input.readNBytes(headerLength)
                input.read(data)
                // The type text starts after the first header byte and ends at the first zero
                // byte.
                val typeStart = 1
                val type = String(partHeaders, typeStart, partHeaders.indexOf(0) - typeStart)
                parts.add(type to data)
            }
        }

        /** One header value: a short integer, a text up to its end, or a length-prefixed value. */
        private fun value(): ByteArray {
            // mark lets the text case rewind, so the first byte stays part of the text.
            input.mark(0)
            val first = input.read()
            // The first byte decides the form. 0x80 and above is a one-byte short integer, and 32
            // to 127 starts a zero-terminated text. 31 means a uintvar length follows, and 0 to 30
            // is itself the length, so 0x03 reads the next three bytes.
            return when {
                first >= 0x80 -> byteArrayOf(first.toByte())
                first in 32..127 -> {
                    input.reset()
                    generateSequence { input.read().takeIf { it != 0 } }.map { it.toByte() }.toList().toByteArray()
                }
                else -> input.readNBytes(if (first == 31) uintvar() else first)
            }
        }

        /**
         * Decodes a variable-length integer, seven bits per byte, with the high bit marking that
         * more bytes follow. For example, bytes 0x81 0x00 give 1 and then (1 shl 7) or 0 = 128.
         */
        private fun uintvar(): Int {
            var value = 0
            do {
                val b = input.read()
                value = (value shl 7) or (b and 0x7F)
            } while (b and 0x80 != 0)
            return value
        }
    }
}
