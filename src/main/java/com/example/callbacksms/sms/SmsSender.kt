/*
 * Sends an SMS through the manager that SmsManagerProvider picks for a subscription, and attaches
 * a sent-status PendingIntent to each message part; each one reports to SmsSentReceiver. sendText
 * first checks the SEND_SMS permission and a device feature, and returns a failed SmsSendResult
 * without sending if either check fails. Otherwise it splits the text and sends it as one or
 * several parts. A successful result only means the request was handed off, and each part's
 * outcome arrives later by broadcast. The request-code counter is the only shared state, and each
 * built intent advances it.
 */
package com.example.callbacksms.sms

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

object SmsSender {
  // Seeded from the clock so codes differ from a previous run's; wrapping past Int.MAX_VALUE is allowed.
  private val nextRequestCode = AtomicInteger(System.currentTimeMillis().toInt())

  fun sendText(
    context: Context,
    destination: String,
    text: String,
    selectedSubscriptionId: Int,
    selectedSubscriptionLabel: String,
  ): SmsSendResult {
    val hasPermission = ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.SEND_SMS,
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasPermission) {
      return SmsSendResult(false, "SMS 발송 권한이 허용되지 않았습니다.")
    }
    if (!context.packageManager.hasSystemFeature(SmsManagerProvider.messagingFeature)) {
      return SmsSendResult(false, "이 기기는 SMS 발송 기능을 지원하지 않습니다.")
    }

    // Any exception from getting the manager, splitting or sending becomes a failed result, using
    // its localized message or a fixed fallback.
    return try {
      val smsManager = SmsManagerProvider.get(context, selectedSubscriptionId)
      val routeLabel = routeLabel(selectedSubscriptionId, selectedSubscriptionLabel)
      val parts = smsManager.divideMessage(text)
      // A text that fits in one part goes through sendTextMessage as part 0 of 1, so the receiver
      // adds no "n/m" counter to its status line.
      if (parts.size > 1) {
        // One sent-status intent per part so each part reports its own result.
        val sentIntents = ArrayList(
          parts.mapIndexed { index, _ ->
            sentIntent(context, destination, routeLabel, index, parts.size)
          },
        )
        // The delivery-intent list is null, so only sent status is reported, not delivery to the
        // recipient.
        smsManager.sendMultipartTextMessage(destination, null, parts, sentIntents, null)
      } else {
        smsManager.sendTextMessage(
          destination,
          null,
          text,
          sentIntent(context, destination, routeLabel, 0, 1),
          null,
        )
      }
      // This result is built once the send calls return without throwing; it does not mean the
      // carrier accepted the message.
      SmsSendResult(true, "SMS 발송 요청 완료 ($routeLabel)")
    } catch (error: Exception) {
      SmsSendResult(false, error.localizedMessage ?: "SMS 발송 중 오류가 발생했습니다.")
    }
  }

  /**
   * A blank label such as "" or "  " falls back to the label SmsManagerProvider builds from the
   * subscription id.
   */
  private fun routeLabel(selectedSubscriptionId: Int, selectedSubscriptionLabel: String): String {
    return selectedSubscriptionLabel.ifBlank {
      SmsManagerProvider.routeLabel(selectedSubscriptionId)
    }
  }

  private fun sentIntent(
    context: Context,
    destination: String,
    routeLabel: String,
    partIndex: Int,
    partCount: Int,
  ): PendingIntent {
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentMutabilityFlag()
    // Each intent takes the next request code, so parts and sends never share one; with
    // FLAG_UPDATE_CURRENT, a shared code would overwrite earlier parts' extras.
    val requestCode = nextRequestCode.getAndIncrement()
    val intent = Intent(context, SmsSentReceiver::class.java).apply {
      action = SmsSentReceiver.ACTION_SMS_SENT
      putExtra(SmsSentReceiver.EXTRA_DESTINATION, destination)
      putExtra(SmsSentReceiver.EXTRA_ROUTE_LABEL, routeLabel)
      putExtra(SmsSentReceiver.EXTRA_PART_INDEX, partIndex)
      putExtra(SmsSentReceiver.EXTRA_PART_COUNT, partCount)
    }
    // The intent names SmsSentReceiver as its component, so the broadcast goes straight to that
    // receiver.
    return PendingIntent.getBroadcast(context, requestCode, intent, flags)
  }

  /**
   * From Android 12 (S) a PendingIntent must declare its mutability; a mutable one lets the
   * platform add result extras such as the errorCode that SmsSentReceiver reads.
   */
  private fun pendingIntentMutabilityFlag(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.FLAG_MUTABLE
    } else {
      0
    }
  }
}
