package com.example.streamingapp.models

/**
 * A row of the home screen: the movies of one genre, titled with its name.
 */
data class MovieSection(
    val genre_id: Int,
    val title: String,
    val movies: List<Movie>,
)
