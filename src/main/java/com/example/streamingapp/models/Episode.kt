package com.example.streamingapp.models

/**
 * One episode. type is "URL" (video_url plays directly) or "FACEBOOK" (fb_video_id holds the ids
 * resolved through getEpisodeMedia). movie is the movie it belongs to.
 */
data class Episode(
    val id: Int,
    val name: String,
    val type: String,
    val video_url: String,
    val video_url_alt: String,
    val fb_video_id: String,
    val facebook_page_id: String,
    val updated_at: String,
    val is_watched: Boolean,
    val movie: Movie?,
)
