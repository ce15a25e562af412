package com.example.streamingapp

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * IO scope with its own Job, so cancelling it in onDestroy stops only this screen's database work.
 */
class PlayerActivityCoroutineScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = Dispatchers.IO + Job()
}
