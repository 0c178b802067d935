/*
 * Checks that SentMessageDao.countSentToday counts only rows matching both the number and the
 * date. Of three rows, just one shares both, and an unknown number counts zero.
 */
package com.example.callbacksms

import android.app.Application
import com.example.callbacksms.data.AppDatabase
import com.example.callbacksms.data.SentMessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SentMessageDaoTest {
    @Test
    fun countsOnlyTheSameNumberOnTheSameDate() = runBlocking(Dispatchers.IO) {
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).sentMessageDao()
        // Each later row differs from the first in exactly one of number and date, so each filter
        // is tested alone.
        dao.insert(SentMessageEntity(callNumber = "0101111", sentDate = "2026-12-17", sentAtMillis = 2, callEndedAtMillis = 1))
        dao.insert(SentMessageEntity(callNumber = "0101111", sentDate = "2026-12-16", sentAtMillis = 2, callEndedAtMillis = 1))
        dao.insert(SentMessageEntity(callNumber = "0102222", sentDate = "2026-12-17", sentAtMillis = 2, callEndedAtMillis = 1))
        assertEquals(1, dao.countSentToday("0101111", "2026-12-17"))
        assertEquals(0, dao.countSentToday("0103333", "2026-12-17"))
    }
}
