package com.example.streamingapp.networks.responses

import com.example.streamingapp.models.Episode

/**
 * One page of watched episodes, latest first, each with its movie.
 */
data class EpisodeHistoryResponse(
    val data: List<Episode>,
    val last_page: Int,
)
