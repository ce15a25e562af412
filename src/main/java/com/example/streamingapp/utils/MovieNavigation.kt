/*
 * Builds an explicit intent for MovieDetailActivity, copies each field of the given Movie into an
 * extra under a fixed string key, and starts the activity from the caller's context.
 */
package com.example.streamingapp.utils

import android.content.Context
import android.content.Intent
import com.example.streamingapp.MovieDetailActivity
import com.example.streamingapp.models.Movie

/**
 * Opens MovieDetailActivity with the extras it reads.
 */
fun launchMovieDetailActivity(context: Context, movie: Movie) {
    val intent = Intent(context, MovieDetailActivity::class.java)
    intent.putExtra("id", movie.id)
    intent.putExtra("name", movie.name)
    intent.putExtra("rating", movie.rating)
    intent.putExtra("is_completed", movie.is_completed)
    intent.putExtra("image", movie.image)
    intent.putExtra("description", movie.description)
    intent.putExtra("genres", movie.genres)
    intent.putExtra("is_favorite", movie.is_favorite)
    // No FLAG_ACTIVITY_NEW_TASK is set, so callers are expected to pass an Activity rather than
    // the application context.
    context.startActivity(intent)
}
