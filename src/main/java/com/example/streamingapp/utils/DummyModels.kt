package com.example.streamingapp.utils

import com.example.streamingapp.models.Episode
import com.example.streamingapp.models.Movie
import com.example.streamingapp.models.RequestMovie

/**
 * Placeholder entries the list adapters append as their loading row; only their position is used.
 */
object DummyModels {
    val movie = Movie(
        id = 0, name = "", rating = "", views = 0, image = "", description = "", genres = "",
        is_completed = 0, ongoing = 0, last = 0, episode_update = "", is_favorite = false,
    )

    val episode = Episode(
        id = 0, name = "", type = "", video_url = "", video_url_alt = "", fb_video_id = "",
        facebook_page_id = "", updated_at = "", is_watched = false, movie = null,
    )

    val requestMovie = RequestMovie(id = 0, name = "", status = 0, created_at = "")
}
