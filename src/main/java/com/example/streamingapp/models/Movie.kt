package com.example.streamingapp.models

/**
 * A movie as the API sends it. genres is the genre names joined for display, last the number of
 * the latest episode and ongoing the weekday index (into days_array) a running movie airs on.
 */
data class Movie(
    val id: Int,
    val name: String,
    val rating: String,
    val views: Int,
    val image: String,
    val description: String,
    val genres: String,
    val is_completed: Int,
    val ongoing: Int,
    val last: Int,
    val episode_update: String,
    val is_favorite: Boolean,
)
