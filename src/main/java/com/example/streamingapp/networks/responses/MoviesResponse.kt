package com.example.streamingapp.networks.responses

import com.example.streamingapp.models.Movie

/**
 * One page of movies; last_page is the number of the final page.
 */
data class MoviesResponse(
    val data: List<Movie>,
    val last_page: Int,
)
