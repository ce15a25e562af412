/*
 * One page of the member's movie requests, paged up to last_page.
 */
package com.example.streamingapp.networks.responses

import com.example.streamingapp.models.RequestMovie

data class RequestMoviesResponse(
    val data: List<RequestMovie>,
    val last_page: Int,
)
