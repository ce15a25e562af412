package com.example.streamingapp.models

/**
 * A movie a member asked for. status is 1 sent, 2 accepted or 3 rejected.
 */
data class RequestMovie(
    val id: Int,
    val name: String,
    val status: Int,
    val created_at: String,
)
