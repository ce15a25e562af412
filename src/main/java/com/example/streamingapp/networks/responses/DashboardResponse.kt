package com.example.streamingapp.networks.responses

import com.example.streamingapp.models.Movie
import com.example.streamingapp.models.MovieSection
import com.example.streamingapp.models.User

/**
 * The home screen. user is null unless a valid bearer token was sent.
 */
data class DashboardResponse(
    val user: User?,
    val latest_update: List<Movie>,
    val sections: List<MovieSection>,
)
