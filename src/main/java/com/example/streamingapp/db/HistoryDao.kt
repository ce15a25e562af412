package com.example.streamingapp.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {

    /**
     * Null when the episode has no saved position.
     */
    @Query("SELECT * FROM history_movie WHERE id = :episodeId LIMIT 1")
    suspend fun getByEpisodeId(episodeId: Int): HistoryEntity?

    /**
     * A later save for the same episode replaces the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: HistoryEntity)
}
