/*
 * Reads the call log for the newest call of incoming, outgoing, missed or rejected type from the
 * last five minutes, and returns it as a RecentCall with a cleaned number. If the log permission
 * is missing, the query finds nothing, or the newest row's number can't be cleaned, it builds a
 * RecentCall from the fallback number instead. That fallback is typed incoming or missed by the
 * answered flag. Null comes back only when neither source yields a usable number.
 */
package com.example.callbacksms.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telephony.PhoneNumberUtils
import androidx.core.content.ContextCompat

object CallLogReader {
    fun latestCompletedCall(context: Context, fallbackNumber: String?, fallbackWasAnswered: Boolean): RecentCall? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only consider calls from the last five minutes.
            val minimumDate = System.currentTimeMillis() - (5 * 60 * 1000L)
            val projection = arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.PHONE_ACCOUNT_ID,
                CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME
            )
            val callTypes = listOf(
                CallLog.Calls.INCOMING_TYPE,
                CallLog.Calls.OUTGOING_TYPE,
                CallLog.Calls.MISSED_TYPE,
                CallLog.Calls.REJECTED_TYPE
            )
            // One bound placeholder per type, so four types give "?,?,?,?".
            val typePlaceholders = callTypes.joinToString(",") { "?" }
            val selection = """
                date >= ?
                AND type IN ($typePlaceholders)
            """.trimIndent()
            // Argument order must match the selection: the cutoff date first, then each type code
            // in callTypes order.
            val args = arrayOf(minimumDate.toString()) + callTypes.map { it.toString() }.toTypedArray()
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                args,
                "${CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Column indexes follow the projection order, so reordering the projection
                    // means changing these reads too.
                    val number = cleanNumber(cursor.getString(0))
                    val dateMillis = cursor.getLong(1)
                    val durationSeconds = cursor.getLong(2)
                    val type = cursor.getInt(3)
                    val phoneAccountId = cursor.getString(4)
                    val phoneAccountComponentName = cursor.getString(5)
                    // Only the newest row is tried; if its number is unusable, older rows are
                    // skipped and the fallback path runs.
                    if (number != null) {
                        return RecentCall(
                            number = number,
                            dateMillis = dateMillis,
                            durationSeconds = durationSeconds,
                            type = type,
                            phoneAccountId = phoneAccountId,
                            phoneAccountComponentName = phoneAccountComponentName
                        )
                    }
                }
            }
        }

        // No usable call log entry: build one from the number the caller supplied.
        val fallback = cleanNumber(fallbackNumber)
        if (fallback != null) {
            // The time is now and the duration is a fixed one second.
            return RecentCall(
                number = fallback,
                dateMillis = System.currentTimeMillis(),
                durationSeconds = 1,
                type = if (fallbackWasAnswered) CallLog.Calls.INCOMING_TYPE else CallLog.Calls.MISSED_TYPE,
                phoneAccountId = null,
                phoneAccountComponentName = null
            )
        }
        return null
    }

    private fun cleanNumber(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        // Labels for hidden callers are matched case-insensitively and yield null.
        if (value.lowercase() in setOf("restricted", "private", "unknown", "-1")) return null
        // Formatting characters are stripped, so "(555) 123-4567" becomes "5551234567", which must
        // still be non-blank and a well-formed SMS address.
        val normalized = PhoneNumberUtils.normalizeNumber(value)
        return normalized.takeIf { it.isNotBlank() && PhoneNumberUtils.isWellFormedSmsAddress(it) }
    }
}
