package com.example.callbacksms.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.example.callbacksms.prefs.AppPrefs
import com.example.callbacksms.sms.CallbackSendCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Follows the phone state for the call lookup and starts the callback when a call ends.
 */
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val prefs = AppPrefs(context)
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.takeIf { it.isNotBlank() }
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                prefs.lastKnownCallNumber = number
                prefs.lastCallWasOffhook = false
                prefs.lastCallReachedOffhook = false
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                number?.let { prefs.lastKnownCallNumber = it }
                prefs.lastCallWasOffhook = true
                prefs.lastCallReachedOffhook = true
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                if (!prefs.lastCallWasOffhook && !prefs.lastCallReachedOffhook && prefs.lastKnownCallNumber == null) return
                prefs.lastCallWasOffhook = false
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        CallbackSendCoordinator(context).handleCallEnded("PHONE_STATE")
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}
