/*
 * Exercises MainActivity under Robolectric against a local TestServer whose canned answers refuse
 * the licence, supply payment info and reject both store purchase checks. launch builds the screen
 * and waits until the licence and payment requests have been answered and shown. Only then does it
 * start recording every text put into the message view, so messages raised while loading are
 * absent from shown. Each test drives views by click or selection, idling the main looper, and
 * checks stored AppPrefs values, texts on screen or the form bodies the server received. tearDown
 * clears the purchase handed to the OneStore client and closes the server before the next test.
 */
package com.example.callbacksms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.example.callbacksms.media.ImageAttachmentStore
import com.example.callbacksms.play.PlayBillingManager
import com.example.callbacksms.prefs.AppPrefs
import com.example.callbacksms.sms.SmsManagerProvider
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    /**
     * Recreated in setUp for each test, so its request list holds only this test's calls.
     */
    private lateinit var server: TestServer
    /**
     * Message-view texts seen after launch returns; filled by the watcher that launch installs.
     */
    private val shown = mutableListOf<String>()

    @Before
    fun setUp() {
        // The payment and purchase forms carry this id as device_id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // A phone with one SIM, the default SMS line.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        server = TestServer(
            mapOf(
                "check_license.php" to TestServer.REFUSED,
                "payment_info.php" to TestServer.PAYMENT_INFO,
                "request_payment.php" to """{"ok":true,"message":"입금 신청이 접수되었습니다."}""",
                "verify_onestore_purchase.php" to """{"ok":false,"status":"UNVERIFIED","message":"원스토어 구매를 확인할 수 없습니다."}""",
                "verify_play_purchase.php" to """{"ok":false,"status":"UNVERIFIED","message":"Play 구매를 확인할 수 없습니다."}"""
            )
        )
    }

    @After
    fun tearDown() {
        // handPurchaseForTest(null) removes any purchase a test handed to the OneStore client.
        PurchaseClient.handPurchaseForTest(null)
        server.close()
    }

    /** Starts the screen and waits until the licence and the payment info are loaded. */
    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Two requests, the licence and the payment info, must have been made and the account text
        // shown before the screen counts as ready.
        TestServer.waitFor { server.requests.size >= 2 && text(controller, R.id.paymentAccountText) == "예시은행 000-0000" }
        TestServer.waitFor { text(controller, R.id.licenseStatusText).contains("UNLICENSED") }
        // Recording starts only now, so the expiry reminder shown while loading is not in shown.
        record(controller, R.id.messageText, shown)
        return controller
    }

    /** Collects every text the view shows from now on. */
    private fun record(controller: ActivityController<MainActivity>, id: Int, into: MutableList<String>) {
        // Only afterTextChanged collects, so each setText adds one entry holding the full new
        // text.
        controller.get().findViewById<TextView>(id).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { into.add(s.toString()) }
        })
    }

    private fun text(controller: ActivityController<MainActivity>, id: Int) =
        controller.get().findViewById<TextView>(id).text.toString()

    /**
     * Generic lookup, so a test can ask for a typed view without a cast.
     */
    private fun <T : View> ActivityController<MainActivity>.view(id: Int): T = get().findViewById(id)

    private fun click(controller: ActivityController<MainActivity>, id: Int) {
        controller.view<Button>(id).performClick()
        // Idling runs any work the click posted to the main thread before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun launchShowsEveryStoredSettingAndTheLastSendStatus() {
        // All settings are stored before launch, so the screen must read them back when it is
        // created.
        prefs.callbackText = "통화 감사합니다"
        prefs.sendPolicy = SendPolicy.BLOCKED
        prefs.sendOnMissedOrRejected = true
        prefs.blockMismatchedCallSubscription = false
        prefs.recordSendStatus("SMS 발송 완료")
        prefs.markServiceConsentAccepted()

        val screen = launch()

        assertEquals("통화 감사합니다", text(screen, R.id.callbackTextInput))
        assertEquals(R.id.policyBlocked, screen.view<RadioGroup>(R.id.sendPolicyGroup).checkedRadioButtonId)
        assertTrue(screen.view<CheckBox>(R.id.sendOnMissedCheck).isChecked)
        assertFalse(screen.view<CheckBox>(R.id.blockMismatchedCheck).isChecked)
        // The status line is followed by a newline and the time it was recorded, as yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(text(screen, R.id.lastStatusText).matches(Regex("SMS 발송 완료\n\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertTrue(text(screen, R.id.consentStatusText).startsWith("동의함"))
        // Once consent is stored, the consent button is hidden.
        assertEquals(View.GONE, screen.view<Button>(R.id.consentButton).visibility)
        assertEquals("첨부 이미지 없음 (SMS 발송)", text(screen, R.id.imageStatusText))
    }

    @Test
    fun savedCallbackTextIsStored() {
        val screen = launch()
        // The leading and trailing spaces are given on purpose: the stored text must be trimmed.
        screen.view<EditText>(R.id.callbackTextInput).setText("  곧 연락드리겠습니다  ")
        click(screen, R.id.saveTextButton)
        assertEquals("곧 연락드리겠습니다", prefs.callbackText)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedImageIsStoredAsBoundedJpegAndABadOneShowsTheMessage() {
        val screen = launch()
        val picture = File(app.cacheDir, "picked.png").apply {
            // A 2400 by 1800 source is large enough that storing must shrink it.
            outputStream().use { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pick(screen, Uri.fromFile(picture))
        val stored = ImageAttachmentStore.readMmsBytes(app, Uri.parse(prefs.imageUri))!!
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(stored, 0, stored.size, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        // The 4:3 source comes out at 960 by 720, keeping its aspect. It is re-encoded as JPEG at
        // no more than 280 KiB.
        assertEquals(960 to 720, bounds.outWidth to bounds.outHeight)
        assertTrue(stored.size <= 280 * 1024)
        assertEquals("첨부 이미지 있음 (MMS 발송)", text(screen, R.id.imageStatusText))

        val notAnImage = File(app.cacheDir, "notes.txt").apply { writeText("not an image") }
        pick(screen, Uri.fromFile(notAnImage))
        // A file that does not decode leaves the earlier attachment in place and only shows a
        // message.
        assertEquals("이미지 파일이 아니거나 손상된 이미지입니다.", text(screen, R.id.messageText))
        assertNotNull(prefs.imageUri)

        click(screen, R.id.clearImageButton)
        assertNull(prefs.imageUri)
    }

    private fun pick(screen: ActivityController<MainActivity>, uri: Uri) {
        click(screen, R.id.pickImageButton)
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun chosenSendPolicyIsStored() {
        val screen = launch()
        // Checking a radio button stores the policy at once, without a save button.
        screen.view<RadioGroup>(R.id.sendPolicyGroup).check(R.id.policyEveryCallEnd)
        assertEquals(SendPolicy.EVERY_CALL_END, prefs.sendPolicy)
    }

    @Test
    fun missedOrRejectedToggleIsStored() {
        val screen = launch()
        // One click must turn the option on, so it starts off unset.
        screen.view<CheckBox>(R.id.sendOnMissedCheck).performClick()
        assertTrue(prefs.sendOnMissedOrRejected)
    }

    @Test
    fun sendingSimIsChosenAmongSortedSubscriptionsAndMismatchBlockToggles() {
        // Subscriptions are listed out of slot order, id 7 in slot 1 before id 4 in slot 0, to
        // check that the spinner sorts them.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setDisplayName("B").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(0).setDisplayName("A").buildSubscriptionInfo()
            )
        )
        val screen = launch()
        val spinner = screen.view<Spinner>(R.id.simSpinner)
        // The first entry is the default SMS line. Each SIM entry reads SIM, then slot index plus
        // one, then the display name, so slot 0 named A becomes SIM 1 A.
        assertEquals(listOf("기본 문자 회선", "SIM 1 A", "SIM 2 B"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Position 2 is slot 1, so subscription 7 and its label must be stored.
        spinner.setSelection(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(7 to "SIM 2 B", prefs.selectedSubscriptionId to prefs.selectedSubscriptionLabel)

        // The mismatch block starts on, so one click clears it.
        screen.view<CheckBox>(R.id.blockMismatchedCheck).performClick()
        assertFalse(prefs.blockMismatchedCallSubscription)
    }

    @Test
    fun serviceConsentIsStoredAndShown() {
        val screen = launch()
        click(screen, R.id.consentButton)
        assertTrue(prefs.serviceConsentAccepted)
        assertTrue(text(screen, R.id.consentStatusText).startsWith("동의함"))
    }

    @Test
    fun testMessageIsRefusedWithoutANumberAndSentWithOne() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The send path needs both the permission and the messaging feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        val screen = launch()
        screen.view<EditText>(R.id.callbackTextInput).setText("통화 감사합니다")
        // With no test number, the send is refused with a prompt.
        click(screen, R.id.sendTestButton)
        assertEquals("테스트 문자를 받을 번호를 입력해 주세요.", text(screen, R.id.messageText))

        screen.view<EditText>(R.id.testNumberInput).setText("01012345678")
        click(screen, R.id.sendTestButton)
        val sent = shadowOf(SmsManagerProvider.get(app, -1)).lastSentTextMessageParams
        assertEquals("01012345678" to "통화 감사합니다", sent.destinationAddress to sent.text)
        assertEquals("테스트 발송: SMS 발송 요청 완료 (SIM 구독 1)", prefs.lastSendStatusText)
    }

    @Test
    fun licenceStatusIsShownAndTheExpiryReminderComesOnceADay() {
        val screen = launch()
        // The refused licence shows its status, a remaining period of 3 days and the server
        // message. It also triggers the expiry reminder, whose date is stored.
        assertEquals("상태: UNLICENSED\n남은 기간: 3일\n등록된 라이선스가 없습니다.", text(screen, R.id.licenseStatusText))
        assertEquals("UNLICENSED", prefs.licenseStatus)
        assertEquals("라이선스가 3일 후 만료됩니다. 결제 후 계속 이용해 주세요.", text(screen, R.id.messageText))
        assertEquals(LocalDate.now().toString(), prefs.lastExpiryReminderDate)

        val licenceShown = mutableListOf<String>()
        record(screen, R.id.licenseStatusText, licenceShown)
        // A second licence load on the same day must not repeat the reminder. Waiting for the
        // licence view to change makes sure the refresh has finished before shown is checked.
        click(screen, R.id.refreshLicenseButton)
        TestServer.waitFor { licenceShown.isNotEmpty() }
        assertTrue(shown.none { it.contains("만료됩니다") })
    }

    @Test
    fun paymentInfoShowsAccountPlansAndStoreButtonsAndStoresStoreSettings() {
        val screen = launch()
        assertEquals("입금 확인 후 등록됩니다.", text(screen, R.id.paymentMessageText))
        val plans = screen.view<Spinner>(R.id.planSpinner)
        // Plans from the payment info appear in order, with thousands separators.
        assertEquals(listOf("1개월 9,900원", "3개월 27,000원"), (0 until plans.count).map { plans.getItemAtPosition(it) })
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.oneStoreButton).visibility)
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.playButton).visibility)
        // The store product ids for each month count and the OneStore public key from the payment
        // info are stored.
        assertEquals(listOf("os3", "play3", "KEY"), listOf(prefs.oneStoreProductId(3), prefs.playProductId(3), prefs.oneStorePublicKey))
    }

    @Test
    fun bankTransferRequestNeedsANameAndSendsTheChosenPlan() {
        val screen = launch()
        // With no depositor name, nothing is sent to the server.
        click(screen, R.id.requestPaymentButton)
        assertEquals("입금자명을 입력해 주세요.", text(screen, R.id.messageText))
        assertTrue(server.requests.none { it.path!!.contains("request_payment") })

        // Index 1 is the 3-month plan, so plan_months=3 is expected.
        screen.view<Spinner>(R.id.planSpinner).setSelection(1)
        screen.view<EditText>(R.id.depositorInput).setText("홍길동")
        click(screen, R.id.requestPaymentButton)
        TestServer.waitFor { shown.contains("입금 신청이 접수되었습니다.") }
        // The form is UTF-8 URL-encoded, so the name appears percent-encoded. The name is also
        // stored in prefs.
        assertEquals("device_id=device-1&depositor_name=%ED%99%8D%EA%B8%B8%EB%8F%99&plan_months=3", server.form("request_payment"))
        assertEquals("홍길동", prefs.depositorName)
    }

    @Test
    fun oneStoreButtonShowsTheStoreAnswerAndHandsATokenToTheServer() {
        val screen = launch()
        screen.view<Spinner>(R.id.planSpinner).setSelection(1)
        // With no purchase handed to the OneStore client, the store answers with an error, which
        // is shown with its code.
        click(screen, R.id.oneStoreButton)
        TestServer.waitFor { shown.lastOrNull()?.startsWith("원스토어 결제 오류(2)") == true }

        // A handed purchase for os3, the 3-month product, makes the next click send its token to
        // the server for verification.
        PurchaseClient.handPurchaseForTest(PurchaseData("os3", "token-1", 0))
        click(screen, R.id.oneStoreButton)
        TestServer.waitFor { shown.contains("원스토어 구매를 확인할 수 없습니다.") }
        assertEquals("device_id=device-1&product_id=os3&purchase_token=token-1", server.form("verify_onestore_purchase"))
    }

    @Test
    fun playButtonShowsTheStoreAnswerAndAPurchaseTokenIsVerifiedByTheServer() {
        val screen = launch()
        click(screen, R.id.playButton)
        // The Play store answer is already shown once the click's looper idle ends.
        assertTrue(shown.any { it.startsWith("Google Play Billing error(") })

        // playBilling is private, so reflection reaches the manager to deliver a purchase as the
        // billing library would.
        val manager = MainActivity::class.java.getDeclaredField("playBilling").apply { isAccessible = true }.get(screen.get()) as PlayBillingManager
        val purchase = Purchase("""{"productId":"play3","purchaseToken":"ptoken","purchaseState":0,"purchaseTime":1}""", "sig")
        // An OK result with one purchase must hand its product id and token to the verify request.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(purchase))
        TestServer.waitFor { shown.contains("Play 구매를 확인할 수 없습니다.") }
        assertEquals("device_id=device-1&product_id=play3&purchase_token=ptoken", server.form("verify_play_purchase"))
    }
}
