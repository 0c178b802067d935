package com.example.callbacksms

import android.telephony.SubscriptionInfo

private class RefreshSubscriptionOptionsComparator : Comparator<SubscriptionInfo> {
    override fun compare(a: SubscriptionInfo, b: SubscriptionInfo): Int {
        // Orders subscriptions by SIM slot, lowest slot first; equal slots compare equal.
        return compareValues(a.simSlotIndex, b.simSlotIndex)
    }
}
