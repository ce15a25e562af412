package com.example.streamingapp.networks.responses

/**
 * The playable address of a video resolved by id.
 */
data class EpisodeMediaResponse(
    val url: String,
)
