/*
 * Checks two stored pieces of state: how the bot flag changes what SessionManager reports from the
 * saved config, and that the history table keeps one position per episode.
 */
package com.example.streamingapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.streamingapp.db.AppDatabase
import com.example.streamingapp.db.HistoryEntity
import com.example.streamingapp.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionAndHistoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun botFlagHidesAdsAndImagesUntilCleared() {
        // Right after StandIns.configure the bot flag is set.
        StandIns.configure(context, "ad_status_enable" to true, "show_image" to true, "is_maintenance" to true)
        val session = SessionManager(context)
        assertTrue(session.getBotDetected())
        // While the flag is set, ad_status_enable and show_image read false though saved true,
        // while is_maintenance keeps its saved value.
        assertFalse(session.getConfigBoolean("ad_status_enable"))
        assertFalse(session.getConfigBoolean("show_image"))
        assertTrue(session.getConfigBoolean("is_maintenance"))

        // Clearing the flag lets the saved values through again.
        session.saveIsBotDetected(false)
        assertTrue(session.getConfigBoolean("ad_status_enable"))
        assertTrue(session.getConfigBoolean("show_image"))
        assertEquals(StandIns.baseUrl, session.getConfigString("app_base_url"))
    }

    @Test
    fun historyDaoKeepsOnePositionPerEpisode() = runBlocking {
        val dao = AppDatabase.getInstance(context).historyDao()
        assertNull(dao.getByEpisodeId(7))
        dao.insertHistory(HistoryEntity(7, 1_000L, 1L))
        // The second insert for episode 7 replaces the first, so the later position, 5000, is what
        // is read back.
        dao.insertHistory(HistoryEntity(7, 5_000L, 2L))
        assertEquals(5_000L, dao.getByEpisodeId(7)!!.lastPosition)
    }
}
