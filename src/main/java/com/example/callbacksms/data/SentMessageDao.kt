package com.example.callbacksms.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Plain methods: CallbackSendCoordinator already calls them on Dispatchers.IO.
 */
@Dao
interface SentMessageDao {
    @Query("SELECT COUNT(*) FROM sent_messages WHERE callNumber = :callNumber AND sentDate = :sentDate")
    fun countSentToday(callNumber: String, sentDate: String): Int

    @Insert
    fun insert(entity: SentMessageEntity)
}
