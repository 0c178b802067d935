/*
 * Chooses the SmsManager and a display label for a send from a requested subscription, falling
 * back first to the default SMS subscription and then to the device-wide manager.
 */
package com.example.callbacksms.sms

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

object SmsManagerProvider {
    fun get(context: Context, selectedSubscriptionId: Int): SmsManager {
        // When neither the selected nor the default SMS subscription is valid, the branches below
        // use the device-wide manager.
        val subscriptionId = resolvedSubscriptionId(selectedSubscriptionId)
        return if (SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
    }

    /**
     * Follows the same resolution as get, so the label names the subscription that get would use.
     */
    fun routeLabel(selectedSubscriptionId: Int): String {
        val subscriptionId = resolvedSubscriptionId(selectedSubscriptionId)
        return if (SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            "SIM 구독 $subscriptionId"
        } else {
            "기본 문자 회선"
        }
    }

    /**
     * The feature that SMS and MMS sends need: declared from Android 13; older platforms declare
     * telephony only.
     */
    val messagingFeature: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PackageManager.FEATURE_TELEPHONY_MESSAGING else PackageManager.FEATURE_TELEPHONY

    fun resolvedSubscriptionId(selectedSubscriptionId: Int): Int {
        return if (SubscriptionManager.isValidSubscriptionId(selectedSubscriptionId)) {
            selectedSubscriptionId
        } else {
            // This may itself be invalid when no default is set, so callers check validity again.
            SubscriptionManager.getDefaultSmsSubscriptionId()
        }
    }
}
