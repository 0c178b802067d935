package com.example.callbacksms

import android.net.Uri
import com.example.callbacksms.sms.MmsSender
import com.example.callbacksms.sms.SmsSendResult
import com.example.callbacksms.sms.SmsSender

/**
 * destination must be non-null: both branches assert it with !!, throwing NullPointerException
 * otherwise.
 */
private fun sendTestMessageResult(
    imageUri: Uri?,
    activity: MainActivity,
    destination: String?,
    message: String,
    selectedSubscriptionId: Int,
    selectedSubscriptionLabel: String
): SmsSendResult {
    // A non-null image selects MMS; otherwise plain SMS is sent.
    return if (imageUri != null) {
        MmsSender.sendTextWithImage(
            activity,
            destination!!,
            message,
            imageUri,
            selectedSubscriptionId,
            selectedSubscriptionLabel
        )
    } else {
        SmsSender.sendText(
            activity,
            destination!!,
            message,
            selectedSubscriptionId,
            selectedSubscriptionLabel
        )
    }
}
