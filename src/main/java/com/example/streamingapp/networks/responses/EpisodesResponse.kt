/*
 * One page of a movie's episodes, paged up to last_page.
 */
package com.example.streamingapp.networks.responses

import com.example.streamingapp.models.Episode

data class EpisodesResponse(
    val data: List<Episode>,
    val last_page: Int,
)
