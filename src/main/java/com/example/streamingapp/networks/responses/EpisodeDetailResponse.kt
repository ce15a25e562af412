package com.example.streamingapp.networks.responses

import com.example.streamingapp.models.Episode
import com.example.streamingapp.models.Movie

/**
 * An episode with its neighbours in the same movie (null at either end) and suggested movies.
 */
data class EpisodeDetailResponse(
    val episode: Episode,
    val prev_episode: Episode?,
    val next_episode: Episode?,
    val suggested: List<Movie>,
)
