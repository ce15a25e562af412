package com.example.streamingapp.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A movie the user marked as favorite, kept on the device by its server id.
 */
@Entity(tableName = "favorite_movie")
data class FavoriteMovie(
    @PrimaryKey val id: Int,
)
