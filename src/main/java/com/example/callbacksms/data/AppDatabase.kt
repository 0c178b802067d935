package com.example.callbacksms.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [SentMessageEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sentMessageDao(): SentMessageDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One instance per process, built on the application context. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "callback_sms.db"
                ).build().also { instance = it }
            }
    }
}
