package com.example.streamingapp.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The playback position last saved for an episode; id is the episode id, so each episode keeps
 * one row.
 */
@Entity(tableName = "history_movie")
data class HistoryEntity(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "last_position") val lastPosition: Long,
    @ColumnInfo(name = "last_time") val lastTime: Long,
)
