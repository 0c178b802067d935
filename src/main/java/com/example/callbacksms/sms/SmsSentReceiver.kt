/*
 * Turns each sent-status broadcast from SmsSender into one line of status text and passes it to
 * AppPrefs.recordSendStatus. The extras give the destination, route label and part position, and
 * the broadcast's result code picks either the success text or a failure text with the mapped
 * reason.
 */
package com.example.callbacksms.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import com.example.callbacksms.prefs.AppPrefs

class SmsSentReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Missing extras fall back to an empty string, part 0 of 1 and error -1, so a bare broadcast
    // still yields a plain "SMS" summary.
    val destination = intent.getStringExtra(EXTRA_DESTINATION).orEmpty()
    val routeLabel = intent.getStringExtra(EXTRA_ROUTE_LABEL).orEmpty()
    val partIndex = intent.getIntExtra(EXTRA_PART_INDEX, 0)
    val partCount = intent.getIntExtra(EXTRA_PART_COUNT, 1)
    // This extra is not written by SmsSender; -1 marks it absent and leaves the modem code out of
    // the failure text.
    val errorCode = intent.getIntExtra("errorCode", -1)
    // Example: destination "12345", label "SIM 1", part index 1 of 3 gives "SMS: 12345 / SIM 1 /
    // 2/3".
    val summary = buildList {
      add(if (destination.isBlank()) "SMS" else "SMS: $destination")
      if (routeLabel.isNotBlank()) add(routeLabel)
      if (partCount > 1) add("${partIndex + 1}/$partCount")
    }.joinToString(" / ")
    // resultCode is the broadcast result set when the PendingIntent fires; any value other than
    // RESULT_OK counts as a failure.
    val message = if (resultCode == Activity.RESULT_OK) {
      "$summary 발송 완료"
    } else {
      "$summary 발송 실패: ${smsErrorMessage(resultCode)} (코드 $resultCode${if (errorCode >= 0) ", 모뎀 $errorCode" else ""})"
    }
    AppPrefs(context).recordSendStatus(message)
  }

  /**
   * Known SmsManager result codes map to fixed text; any other code is shown as its raw number.
   */
  private fun smsErrorMessage(code: Int): String {
    return when (code) {
      SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "일반 발송 실패"
      SmsManager.RESULT_ERROR_RADIO_OFF -> "비행기 모드 또는 통신 모듈 꺼짐"
      SmsManager.RESULT_ERROR_NULL_PDU -> "SMS 데이터 오류"
      SmsManager.RESULT_ERROR_NO_SERVICE -> "통신 서비스 없음"
      SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "통신사 발송 제한 초과"
      SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE -> "FDN 제한으로 발송 차단"
      SmsManager.RESULT_NO_DEFAULT_SMS_APP -> "기본 문자 앱이 없거나 발송이 차단됨"
      SmsManager.RESULT_RIL_REQUEST_RATE_LIMITED -> "발송 요청이 너무 많음"
      SmsManager.RESULT_RIL_NETWORK_ERR -> "통신망 오류"
      SmsManager.RESULT_RIL_SIM_ABSENT -> "SIM/eSIM 없음"
      SmsManager.RESULT_RIL_INVALID_SIM_STATE -> "SIM/eSIM 상태 오류"
      SmsManager.RESULT_RIL_NO_NETWORK_FOUND -> "통신망을 찾지 못함"
      else -> "오류 코드 $code"
    }
  }

  /**
   * SmsSender writes the action and these extras under the same keys; renaming a key on one side
   * only leaves the receiver with its default values.
   */
  companion object {
    const val ACTION_SMS_SENT = "com.example.callbacksms.action.SMS_SENT"
    const val EXTRA_DESTINATION = "destination"
    const val EXTRA_ROUTE_LABEL = "route_label"
    const val EXTRA_PART_INDEX = "part_index"
    const val EXTRA_PART_COUNT = "part_count"
  }
}
