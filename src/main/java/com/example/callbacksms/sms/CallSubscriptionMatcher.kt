/*
 * Decides whether an SMS may go out on the chosen line by checking it against the line a recent
 * call came in on. `check` runs guards in a fixed order: the phone-state permission, the count of
 * active subscriptions, a resolvable sending subscription, then a non-blank call account id. A
 * failing guard returns a blocked decision, while a device with at most one active line is allowed
 * without comparing. Only after all guards does `matches` compare identifiers.
 * `SmsManagerProvider` supplies the resolved subscription id and a fallback label.
 */
package com.example.callbacksms.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.example.callbacksms.call.RecentCall

internal object CallSubscriptionMatcher {
    fun check(
        context: Context,
        recentCall: RecentCall,
        selectedSubscriptionId: Int,
        selectedSubscriptionLabel: String
    ): CallSubscriptionDecision {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return CallSubscriptionDecision(false, "통화 회선 확인 권한이 없어 발송을 차단했습니다.")
        }

        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
        // If the query throws or yields null, the list is empty, so the next guard treats the
        // device as single-line and allows sending.
        val activeSubscriptions = runCatching { subscriptionManager.activeSubscriptionInfoList }.getOrNull().orEmpty()
        if (activeSubscriptions.size <= 1) {
            return CallSubscriptionDecision(true, "단일 회선 단말")
        }

        // Later checks use the id resolved from the selection, not the raw selection.
        val resolvedSubscriptionId = SmsManagerProvider.resolvedSubscriptionId(selectedSubscriptionId)
        if (!SubscriptionManager.isValidSubscriptionId(resolvedSubscriptionId)) {
            return CallSubscriptionDecision(false, "발송 회선을 확정할 수 없어 듀얼심/eSIM 발송을 차단했습니다.")
        }

        val callAccountId = recentCall.phoneAccountId?.trim().orEmpty()
        if (callAccountId.isBlank()) {
            return CallSubscriptionDecision(false, "통화가 들어온 회선 정보를 찾지 못해 발송을 차단했습니다.")
        }

        // This is null when the resolved id is not among the active lines, and then only the id
        // itself is compared.
        val selectedSubscription = activeSubscriptions.firstOrNull { it.subscriptionId == resolvedSubscriptionId }
        // A blank label falls back to the route label of the raw selection, and it is used only in
        // the mismatch message.
        val label = selectedSubscriptionLabel.ifBlank { SmsManagerProvider.routeLabel(selectedSubscriptionId) }

        return if (matches(callAccountId, resolvedSubscriptionId, selectedSubscription, activeSubscriptions)) {
            CallSubscriptionDecision(true, "통화 회선과 발송 회선이 일치합니다.")
        } else {
            CallSubscriptionDecision(false, "통화 회선($callAccountId)과 발송 회선($label)이 달라 발송을 차단했습니다.")
        }
    }

    // The call's phone account id matches when it equals, contains as a token, or (for ids of 6+ chars)
    // contains the subscription id, ICC id or 1-based SIM slot of the selected subscription. The slot
    // is left out when it is another active line's subscription id, as that id names the other line.
    private fun matches(
        callAccountId: String,
        selectedSubscriptionId: Int,
        selectedSubscription: SubscriptionInfo?,
        activeSubscriptions: List<SubscriptionInfo>
    ): Boolean {
        // For example, " SIM 1" becomes "sim1".
        val normalizedCallAccountId = callAccountId.normalizedForCompare()
        if (normalizedCallAccountId.isBlank()) return false

        // The set drops duplicates, such as a slot number equal to the subscription id.
        val selectedIds = mutableSetOf<String>()
        selectedIds.add(selectedSubscriptionId.toString())
        selectedSubscription
            ?.iccId
            ?.takeIf { it.isNotBlank() }
            ?.let { selectedIds.add(it) }
        // For example, slot 0 on subscription 3 with another active line whose id is 1 adds
        // nothing. If the selected line itself has id 1, "1" is added.
        selectedSubscription
            ?.simSlotIndex
            ?.takeIf { it >= 0 }
            ?.takeIf { slot -> activeSubscriptions.none { it.subscriptionId == slot + 1 && it.subscriptionId != selectedSubscriptionId } }
            ?.let { selectedIds.add((it + 1).toString()) }

        val normalizedSelectedIds = selectedIds
            .map { it.normalizedForCompare() }
            .filter { it.isNotBlank() }
        // For example, "sim_2-abc" gives the tokens sim, 2 and abc, so id "2" matches as a token.
        val callAccountTokens = normalizedCallAccountId
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotBlank() }

        // Short ids need an exact or token match, so "2" does not match "12". Ids of six or more
        // characters may match anywhere.
        return normalizedSelectedIds.any { selectedId ->
            normalizedCallAccountId == selectedId ||
                selectedId in callAccountTokens ||
                (selectedId.length >= 6 && normalizedCallAccountId.contains(selectedId))
        }
    }

    private fun String.normalizedForCompare(): String {
        return lowercase().replace(Regex("\\s+"), "")
    }
}
