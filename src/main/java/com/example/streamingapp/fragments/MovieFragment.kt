package com.example.streamingapp.fragments

import com.example.streamingapp.R

/**
 * The movie tab.
 */
class MovieFragment : MovieRowTabFragment(
    "movie", R.layout.fragment_movie, R.id.rv_movie_fragment, R.id.swipe_refresh_movie
)
