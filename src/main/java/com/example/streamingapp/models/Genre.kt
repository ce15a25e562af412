/*
 * An id and display name, as getGenres answers in a list.
 */
package com.example.streamingapp.models

data class Genre(
    val id: Int,
    val name: String,
)
