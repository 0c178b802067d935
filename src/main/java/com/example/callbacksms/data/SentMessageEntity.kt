package com.example.callbacksms.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One callback message that was handed to the platform. sentDate is the ISO "yyyy-MM-dd" day the
 * once-per-day check counts by.
 */
@Entity(tableName = "sent_messages")
data class SentMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val callNumber: String,
    val sentDate: String,
    val sentAtMillis: Long,
    val callEndedAtMillis: Long
)
