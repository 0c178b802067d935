/*
 * Handles the sent broadcast that MmsSender attaches to each MMS send. It turns the platform
 * result code and the optional HTTP status into a status line saved through AppPrefs, and then
 * revokes read access to the PDU file and deletes it.
 */
package com.example.callbacksms.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import com.example.callbacksms.prefs.AppPrefs

class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val destination = intent.getStringExtra(EXTRA_DESTINATION).orEmpty()
        val routeLabel = intent.getStringExtra(EXTRA_ROUTE_LABEL).orEmpty()
        // -1 marks an absent HTTP status, which is then left out of the failure message.
        val mmsHttpStatus = intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, -1)
        // For example, a blank destination with route label X gives "MMS / X", and with neither
        // set the prefix is just "MMS".
        val prefix = buildString {
            append(if (destination.isBlank()) "MMS" else "MMS: $destination")
            if (routeLabel.isNotBlank()) append(" / $routeLabel")
        }
        // resultCode is the code the platform set on this broadcast; anything other than RESULT_OK
        // counts as a failure.
        val message = when (resultCode) {
            Activity.RESULT_OK -> "$prefix 발송 완료"
            else -> "$prefix 발송 실패: ${mmsErrorMessage(resultCode)} (코드 $resultCode${if (mmsHttpStatus >= 0) ", HTTP $mmsHttpStatus" else ""})"
        }
        AppPrefs(context).recordSendStatus(message)
        // The PDU file is only needed until the platform reports the send.
        intent.getStringExtra(EXTRA_PDU_URI)?.let { Uri.parse(it) }?.let { pduUri ->
            context.revokeUriPermission(pduUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching { context.contentResolver.delete(pduUri, null, null) }
        }
    }

    /**
     * Codes without their own case fall back to showing the raw number.
     */
    private fun mmsErrorMessage(code: Int): String = when (code) {
        SmsManager.MMS_ERROR_UNSPECIFIED -> "알 수 없는 MMS 오류"
        SmsManager.MMS_ERROR_INVALID_APN -> "MMS APN 설정 오류"
        SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS -> "MMS 서버 연결 실패"
        SmsManager.MMS_ERROR_HTTP_FAILURE -> "MMS HTTP 전송 실패"
        SmsManager.MMS_ERROR_IO_ERROR -> "MMS 파일 읽기 오류"
        SmsManager.MMS_ERROR_RETRY -> "MMS 재시도 오류"
        SmsManager.MMS_ERROR_CONFIGURATION_ERROR -> "통신사 MMS 설정 오류"
        SmsManager.MMS_ERROR_NO_DATA_NETWORK -> "MMS 데이터 네트워크 없음"
        SmsManager.MMS_ERROR_INVALID_SUBSCRIPTION_ID -> "유효하지 않은 발송 회선"
        SmsManager.MMS_ERROR_INACTIVE_SUBSCRIPTION -> "비활성 발송 회선"
        SmsManager.MMS_ERROR_DATA_DISABLED -> "MMS 모바일 데이터가 꺼져 있음"
        SmsManager.MMS_ERROR_MMS_DISABLED_BY_CARRIER -> "통신사에서 MMS 발송 차단"
        SmsManager.MMS_ERROR_TOO_LARGE_FOR_TRANSPORT -> "MMS 용량 초과"
        SmsManager.RESULT_NO_DEFAULT_SMS_APP -> "기본 문자 앱이 없거나 MMS 처리가 차단됨"
        else -> "오류 코드 $code"
    }

    companion object {
        /**
         * Action and extra keys shared with MmsSender, which fills them when it builds the sent
         * intent.
         */
        const val ACTION_MMS_SENT = "com.example.callbacksms.action.MMS_SENT"
        const val EXTRA_DESTINATION = "destination"
        const val EXTRA_ROUTE_LABEL = "route_label"
        const val EXTRA_PDU_URI = "pdu_uri"
    }
}
