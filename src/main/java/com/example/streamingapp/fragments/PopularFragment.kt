package com.example.streamingapp.fragments

import com.example.streamingapp.R

/**
 * The popular tab.
 */
class PopularFragment : MovieRowTabFragment(
    "popular", R.layout.fragment_popular, R.id.rv_popular_fragment, R.id.swipe_refresh_popular
)
