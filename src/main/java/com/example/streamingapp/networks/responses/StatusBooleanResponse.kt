/*
 * A reply whose status flag reports the outcome, such as the favorite's new state.
 */
package com.example.streamingapp.networks.responses

data class StatusBooleanResponse(
    val status: Boolean,
)
