/*
 * Decides, after a call ends, whether to send an automatic callback message to the last caller,
 * and sends it. handleCallEnded runs on the IO dispatcher through a fixed chain of gates:
 * debounce, consent, a retried call-log lookup, duplicate call, the missed/rejected option, blank
 * text, send policy, an optional subscription match, license and the once-per-day limit. Each exit
 * writes a status message to AppPrefs. AppPrefs also holds the state shared between events,
 * chiefly lastHandledIdleEventAtMillis and lastProcessedCallDateMillis. The sent-message table
 * backs the daily limit, and any exception is caught, recorded as a status and logged.
 */
package com.example.callbacksms.sms

import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.Settings
import android.util.Log
import com.example.callbacksms.SendPolicy
import com.example.callbacksms.call.CallLogReader
import com.example.callbacksms.call.RecentCall
import com.example.callbacksms.data.AppDatabase
import com.example.callbacksms.data.SentMessageDao
import com.example.callbacksms.data.SentMessageEntity
import com.example.callbacksms.net.LicenseApi
import com.example.callbacksms.prefs.AppPrefs
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CallbackSendCoordinator(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = AppPrefs(appContext)
    private val dao = AppDatabase.getInstance(appContext).sentMessageDao()
    private val api = LicenseApi()

    suspend fun handleCallEnded(source: String): Unit = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            // Drops an end-of-call event that arrives within 4 seconds of the last handled one;
            // for example, events at 10,000 ms and 13,500 ms differ by 3,500, so the second
            // returns at once. The timestamp is stored before every other gate, so even an event
            // that stops later still suppresses repeats.
            if (now - prefs.lastHandledIdleEventAtMillis < 4_000L) return@withContext
            prefs.lastHandledIdleEventAtMillis = now

            if (!prefs.serviceConsentAccepted) {
                prefs.recordSendStatus("발송 안 됨: 서비스 이용 및 자동 발송 동의가 필요합니다.")
                return@withContext
            }

            prefs.recordSendStatus("통화 종료 감지됨($source): 최근 통화번호를 확인하는 중입니다.")
            val call = findRecentCallWithRetry() ?: run {
                prefs.recordSendStatus("발송 안 됨: 최근 통화번호를 찾지 못했습니다. 통화 기록 권한을 확인해 주세요.")
                return@withContext
            }

            prefs.recordSendStatus("최근 통화 확인됨: ${call.number} / ${callTypeLabel(call.type)} / 발송 조건 확인 중")

            // Call-log dates act as a high-water mark: a call no newer than the last processed one
            // is skipped, so a repeated event for the same call cannot send twice.
            if (call.dateMillis <= prefs.lastProcessedCallDateMillis) {
                prefs.recordSendStatus("발송 안 됨: 이미 처리한 통화입니다.")
                return@withContext
            }

            if (isMissedOrRejected(call.type) && !prefs.sendOnMissedOrRejected) {
                // Marking the call as processed here, as on a subscription mismatch or the daily
                // limit, stops later events from re-examining it. The blank-text, policy, license
                // and send-failure exits leave the mark alone, so the same call can still be tried
                // again.
                prefs.lastProcessedCallDateMillis = call.dateMillis
                prefs.recordSendStatus("발송 안 됨: ${callTypeLabel(call.type)} 통화 발송 옵션이 꺼져 있습니다.")
                return@withContext
            }

            val text = prefs.callbackText.trim()
            if (text.isBlank()) {
                prefs.recordSendStatus("발송 안 됨: 콜백 문자 내용이 비어 있습니다.")
                return@withContext
            }

            if (prefs.sendPolicy == SendPolicy.BLOCKED) {
                prefs.recordSendStatus("발송 안 됨: 발송 정책이 '앞으로 발송 금지'입니다.")
                return@withContext
            }

            val usimId = prefs.selectedSubscriptionId
            val usimLabel = prefs.selectedSubscriptionLabel

            // 발신 유심과 수신 유심이 같은 회선인지 확인 (설정에서 켠 경우에만)
            if (prefs.blockMismatchedCallSubscription) {
                val subDecision = CallSubscriptionMatcher
                    .check(appContext, call, usimId, usimLabel)
                if (!subDecision.canSend) {
                    prefs.lastProcessedCallDateMillis = call.dateMillis
                    prefs.recordSendStatus("발송 안 됨: ${subDecision.message}")
                    return@withContext
                }
            }

            prefs.recordSendStatus("라이선스 확인 중: ${call.number}")
            val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            // The license answer is saved before its approval is checked, so the stored state also
            // reflects a rejected result.
            val license = api.checkLicense(deviceId!!)
            prefs.saveLicense(license)
            if (!license.isApproved) {
                prefs.recordSendStatus("발송 안 됨: 라이선스 상태가 ${license.status}입니다. ${license.message.orEmpty()}".trim())
                return@withContext
            }
            prefs.recordSendStatus("라이선스 확인 완료: ${license.status} / 중복 발송 여부 확인 중")

            // The local date as ISO text is the key for both countSentToday and the inserted row,
            // so the daily limit turns over at local midnight.
            val today = LocalDate.now().toString()

            if (prefs.sendPolicy == SendPolicy.ONCE_PER_DAY) {
                val sentToday = dao.countSentToday(call.number, today)
                if (sentToday > 0) {
                    prefs.recordSendStatus("발송 안 됨: 오늘 이미 ${call.number} 번호로 발송했습니다.")
                    prefs.lastProcessedCallDateMillis = call.dateMillis
                    return@withContext
                }
            }

            val imageUriString = prefs.imageUri
            // A blank or unparseable image URI becomes null, and the message then goes as plain
            // SMS instead of MMS.
            val imageUri = imageUriString?.takeUnless { it.isBlank() }?.let { value ->
                runCatching { Uri.parse(value) }.getOrNull()
            }
            val route = if (imageUri != null) "MMS" else "SMS"
            prefs.recordSendStatus("$route 발송 요청 중: ${call.number} / ${if (usimLabel.isBlank()) SmsManagerProvider.routeLabel(usimId) else usimLabel}")
            val result = if (imageUri != null) {
                MmsSender.sendTextWithImage(appContext, call.number, text, imageUri, usimId, usimLabel)
            } else {
                SmsSender.sendText(appContext, call.number, text, usimId, usimLabel)
            }

            if (!result.success) {
                prefs.recordSendStatus("발송 실패: ${result.message}")
                return@withContext
            }

            // Only a successful send advances the mark and adds a row; that row's sentDate feeds
            // the next once-per-day check.
            prefs.lastProcessedCallDateMillis = call.dateMillis
            dao.insert(
                SentMessageEntity(
                    callNumber = call.number,
                    sentDate = today,
                    sentAtMillis = System.currentTimeMillis(),
                    callEndedAtMillis = call.dateMillis
                )
            )
            prefs.recordSendStatus("${result.message}: ${call.number}")
        } catch (error: Exception) {
            prefs.recordSendStatus("발송 오류: ${error.localizedMessage ?: "알 수 없는 오류"}")
            Log.w(TAG, "Callback send skipped from $source: ${error.message}", error)
        }
    }

    /**
     * Polls the call log up to five times, waiting 1.5 s before the first read and 1 s before each
     * later read, about 5.5 s at most before returning null. The first non-null result returns at
     * once.
     */
    private suspend fun findRecentCallWithRetry(): RecentCall? {
        repeat(5) { attempt ->
            delay(if (attempt == 0) 1_500L else 1_000L)
            CallLogReader.latestCompletedCall(
                appContext,
                prefs.lastKnownCallNumber,
                prefs.lastCallReachedOffhook
            )?.let { return it }
        }
        return null
    }

    /**
     * Unknown types get the same label as incoming calls.
     */
    private fun callTypeLabel(type: Int): String {
        return when (type) {
            CallLog.Calls.INCOMING_TYPE -> "수신"
            CallLog.Calls.OUTGOING_TYPE -> "발신"
            CallLog.Calls.MISSED_TYPE -> "부재중"
            CallLog.Calls.REJECTED_TYPE -> "거절"
            else -> "수신"
        }
    }

    private fun isMissedOrRejected(type: Int): Boolean {
        return type == CallLog.Calls.MISSED_TYPE || type == CallLog.Calls.REJECTED_TYPE
    }

    companion object {
        private const val TAG = "CallbackSendCoordinator"
    }
}
