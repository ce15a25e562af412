package com.example.streamingapp.models

/**
 * The signed-in member. A status of -1 marks a banned account.
 */
data class User(
    val name: String,
    val email: String,
    val photo: String,
    val status: Int,
)
